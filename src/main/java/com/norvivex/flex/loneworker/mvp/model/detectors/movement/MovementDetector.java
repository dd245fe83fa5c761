/*
 * Raises a MOVEMENT alarm when the accelerometer shows no movement for longer than the inactivity
 * time. A reading counts as movement when its magnitude differs from FREE_FALL_ACCELERATION by
 * more than MOVEMENT_THRESHOLD. Each such reading restarts the timer held in lastMovement, which
 * is in sensor-timestamp nanoseconds.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.movement;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.loneworker.mvp.model.detectors.Detector;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.detectors.movement.beans.MovementSetting;

public class MovementDetector extends Detector implements SensorEventListener {

    public static final double MOVEMENT_THRESHOLD = 0.6;
    public final SensorEventCallback sensorEventCallback;
    public final long inactivity;
    public long lastMovement;

    public SensorManager sensorManager;
    public Sensor accelerometer;

    public MovementDetector(Context context, MovementSetting setting, SensorEventCallback sensorEventCallback) {
        this.sensorEventCallback = sensorEventCallback;
        this.inactivity = setting.getInactivityTimer();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is looked up once here, so start and stop register and unregister the same
        // instance.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }



    @Override public void startInner() {
        // 0 tells onSensorChanged to seed the timer with the first reading's timestamp.
        lastMovement = 0;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override public void stopInner() {
        sensorManager.unregisterListener(this, accelerometer);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        double g = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] *
                values[2]);
        if (Math.abs(g - FREE_FALL_ACCELERATION) > MOVEMENT_THRESHOLD || lastMovement == 0) {
            lastMovement = sensorEvent.timestamp;
        }
        // E.g. inactivity 60 s: with no movement after t0, the first reading after t0 +
        // 60,000,000,000 ns alarms and restarts the timer, so alarms repeat every minute of
        // stillness.
        if (sensorEvent.timestamp - lastMovement > inactivity) {
            lastMovement = sensorEvent.timestamp;
            sensorEventCallback.alarm(EmergencyEventType.MOVEMENT);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
