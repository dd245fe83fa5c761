/*
 * Receives a chosen action, a back-click listener and title changes from a screen.
 */
package com.norvivex.flex.features;

import com.norvivex.flex.app.NorvivexTitle;

public interface OnActionCallback {
    void onActionSelected(IAction action);
    void setOnBackClickListener(OnBackClickListener onBackClickListener);
    void onTitleChange(NorvivexTitle norvivexTitle);
}
