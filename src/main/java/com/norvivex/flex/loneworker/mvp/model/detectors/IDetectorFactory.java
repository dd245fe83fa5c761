/*
 * Contract for building the detectors a user profile calls for, all reporting through one
 * callback.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors;

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties;

import java.util.List;

public interface IDetectorFactory {

    List<Detector> getDetectors(LwpUserProperties profile, SensorEventCallback callback);
}
