/*
 * Stand-in for the map SDK's sliding-up panel layout: the first child is the main content, the second
 * the panel; the panel shows unless its state is HIDDEN (no dragging or animation here).
 */
package com.prisaza.android.bottomsheet.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingUpPanelLayout extends FrameLayout {
    public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

    private PanelState panelState = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context) { super(context); }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public PanelState getPanelState() { return panelState; }

    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) return;
        panelState = state;
        View panel = getChildCount() > 1 ? getChildAt(1) : null;
        if (panel != null) panel.setVisibility(state == PanelState.HIDDEN ? View.GONE : View.VISIBLE);
    }
}
