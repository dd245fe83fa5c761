/*
 * Shows a warning identified by an int resource id, or hides it.
 */
package com.norvivex.flex.app.main;

public interface    IWarnings {
    void showWarning(int resId);
    void hideWarning();
}
