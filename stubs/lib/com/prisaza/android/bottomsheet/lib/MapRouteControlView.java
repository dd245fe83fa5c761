/* Stand-in for the map SDK's route control bar: previous/play/next/cancel buttons and the current direction text. */
package com.prisaza.android.bottomsheet.lib;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisaza.dm.android.mapsdk.R;

public class MapRouteControlView extends LinearLayout {
    private final TextView description;

    public MapRouteControlView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.hdm_route_control, this);
        description = findViewById(R.id.hdm_route_description);
    }

    public void setDescriptionText(String text) { description.setText(text); }

    public CharSequence getDescriptionText() { return description.getText(); }
}
