/*
 * Single-method callback run when a short hardware button press is detected.
 */
package com.norvivex.flex.service.hardware;

public interface OnHardwareClick {
    void click();
}
