/*
 * Builds the list of detectors a user profile enables, each given the shared callback and, except
 * the periodic check, the stored context. Each kind is gated by its own profile flag and
 * configured from the profile's numeric fields, narrowed with intValue or floatValue into its
 * settings bean. The list comes back in a fixed order: battery, fall, movement, man-down, periodic
 * check, with at most one of each.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors;

import android.content.Context;

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties;
import com.norvivex.flex.loneworker.mvp.model.detectors.battery.BatteryDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.battery.beans.BatterySettings;
import com.norvivex.flex.loneworker.mvp.model.detectors.fall.FallDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.fall.beans.FallSettings;
import com.norvivex.flex.loneworker.mvp.model.detectors.mandown.ManDownDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.mandown.beans.ManDownSettings;
import com.norvivex.flex.loneworker.mvp.model.detectors.movement.MovementDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.movement.beans.MovementSetting;
import com.norvivex.flex.loneworker.mvp.model.detectors.periodic_check.PeriodicCheckDetector;
import com.norvivex.flex.loneworker.mvp.model.detectors.periodic_check.beans.PeriodicCheckSettings;

import java.util.ArrayList;
import java.util.List;

public class DetectorFactory implements IDetectorFactory{
    public Context context;

    public DetectorFactory(Context context){
        this.context = context;
    }

    @Override
    public List<Detector> getDetectors(LwpUserProperties profile, SensorEventCallback callback) {
        List<Detector> list = new ArrayList<>();
        // A null profile, or one where isLwpPermitted() is false, yields an empty modifiable list
        // rather than null.
        if(profile == null || !profile.isLwpPermitted())
            return list;

        if(profile.getBatteryLevelMonitor()){
            // The warning level is passed first, matching the order of the BatterySettings
            // constructor.
            list.add(new BatteryDetector(
                    context,
                    new BatterySettings(
                            profile.getBatteryLevelWarning().intValue(),
                            profile.getBatteryLevelAlarm().intValue()),
                    callback
            ));
        }
        if(profile.getFallDetectionEnabled()){
            // The fall threshold stays fractional as a float, while the fall time is narrowed to
            // whole units for the accumulated-time check.
            list.add(new FallDetector(
                    context,
                    new FallSettings(
                            profile.getFallThreshold().floatValue(),
                            profile.getFallTime().intValue()
                    ),
                    callback
            ));
        }
        if(profile.getTrackMovementEnabled()){
            list.add(new MovementDetector(
                    context,
                    new MovementSetting(
                            profile.getInactivityTimer().intValue()
                    ),
                    callback
            ));
        }
        if(profile.getManDownEnabled()){
            list.add(new ManDownDetector(
                    context,
                    new ManDownSettings(
                            profile.getDegreeLimit().intValue(),
                            profile.getTiltTimer().intValue()
                    ),
                    callback
            ));
        }
        if(profile.getPeriodicCheckEnabled()){
            list.add(new PeriodicCheckDetector(
                    new PeriodicCheckSettings(
                            profile.getPeriodicAlarmDuration().intValue()
                    ),
                    callback
            ));
        }

        // Each call creates new detector instances, so no detector is shared between two returned
        // lists.
        return list;
    }
}
