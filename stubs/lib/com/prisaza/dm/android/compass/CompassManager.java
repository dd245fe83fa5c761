/* Stand-in for the indoor-map SDK's compass: it follows the device's rotation-vector sensor while resumed. */
package com.prisaza.dm.android.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassManager implements SensorEventListener {
    public interface CompassListener {
        void onAzimuthChanged(float azimuth);
    }

    private final SensorManager sensors;
    private CompassListener listener;
    private int delayMs = 16;

    public CompassManager(Context context) {
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setCompassListener(CompassListener listener, int delayMs) {
        this.listener = listener;
        this.delayMs = delayMs;
    }

    public void onResume() {
        Sensor s = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (s != null) sensors.registerListener(this, s, delayMs * 1000);
    }

    public void onPause() {
        if (sensors != null) sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] r = new float[9], o = new float[3];
        SensorManager.getRotationMatrixFromVector(r, event.values);
        SensorManager.getOrientation(r, o);
        if (listener != null) listener.onAzimuthChanged((float) ((Math.toDegrees(o[0]) + 360) % 360));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
