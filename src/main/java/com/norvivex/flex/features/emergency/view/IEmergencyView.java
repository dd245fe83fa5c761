/*
 * Callbacks through which the presenter drives the PTT countdown progress.
 */
package com.norvivex.flex.features.emergency.view;

public interface IEmergencyView {
    void setPttTimeoutProgressMax(Long progressMax);
    void updatePttTimeoutProgress(long progressValue);
    void showPtt();
}
