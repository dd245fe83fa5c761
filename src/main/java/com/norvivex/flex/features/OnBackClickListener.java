/*
 * Back-press handler that also reports whether it should handle back now.
 */
package com.norvivex.flex.features;

public interface OnBackClickListener {
    void onBackClick();
    boolean onBackClickEnabled();
}
