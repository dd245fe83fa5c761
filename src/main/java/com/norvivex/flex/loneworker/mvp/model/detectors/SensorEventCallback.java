/*
 * Receives each emergency event type that a detector raises.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;

public interface SensorEventCallback {
    void alarm(EmergencyEventType type);
}
