/*
 * Callback interface to start an emergency of a given type and to stop it.
 */
package com.norvivex.flex.loneworker.mvp.callback;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;

public interface IEmergencyListener {
    void sendEmergency(EmergencyEventType emergencyEventType);
    void stopEmergency();
}
