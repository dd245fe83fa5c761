/*
 * Single-method callback run when a hardware button is held long enough.
 */
package com.norvivex.flex.service.hardware;

public interface OnHardwareLongClick {
    void longClick();
}
