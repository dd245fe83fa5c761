/*
 * Raises a FALL alarm from accelerometer readings in two ways. Each reading's vector magnitude
 * goes into a subject feeding two pipelines built in the constructor: one adds up time spent at
 * very low acceleration, the other looks for a sharp overload. Readings arrive only between
 * startInner and stopInner, while the listener is registered; the pipelines stay subscribed
 * throughout.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.fall;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.loneworker.mvp.model.detectors.Detector;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.detectors.fall.beans.FallSettings;

import io.reactivex.schedulers.Timed;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class FallDetector extends Detector implements SensorEventListener {
    public static final String TAG = FallDetector.class.getSimpleName();
    /**
     * Turns magnitude into relative overload: 29.4 m/s² gives (29.4 - 9.8) / 9.8 = 2.0, compared
     * with the configured threshold; impact alarms fire at most once per IMPACT_TIMEOUT seconds.
     */
    public static final double GRAVITY_RATE = 9.8;
    /**
     * Longest gap in milliseconds between readings that still counts toward free-fall time; longer
     * gaps are skipped without resetting the sum.
     */
    public static final int LAG_THRESHOLD = 50;
    public static final int IMPACT_TIMEOUT = 10;
    /**
     * Magnitude in m/s² under which a reading counts as free fall; a device at rest reads about
     * 9.8.
     */
    public static final double TIME_FILTER = 2.0;

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public PublishSubject<Double> accelerationObserver = PublishSubject.create();

    public long timerFreeFall = 0;

    public FallDetector(Context context, FallSettings fallSettings, SensorEventCallback callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // free fall: accumulated time of low acceleration exceeds the configured time
        accelerationObserver
                .timeInterval()
                .filter((Timed<Double> it) -> it.time() < LAG_THRESHOLD)
                .map(this::combineTime)
                .filter(it -> it > fallSettings.getTime())
                .subscribe(it -> {
                    // Resetting lets a fresh free-fall period be measured after each alarm.
                    timerFreeFall = 0;
                    callback.alarm(EmergencyEventType.FALL);
                });

        // impact: relative overload above the configured threshold
        accelerationObserver
                .map(f -> (f-GRAVITY_RATE)/GRAVITY_RATE)
                .filter(f -> f > fallSettings.getThreshold())
                .throttleFirst(IMPACT_TIMEOUT, TimeUnit.SECONDS)
                .subscribe(it -> callback.alarm(EmergencyEventType.FALL));
    }

    private long combineTime(Timed<Double> it){
        if (it.value() < TIME_FILTER) {
            // Example: readings 20 ms apart below 2.0 add 20 each, so the sum passes a configured
            // time of 300 on the sixteenth one; any reading at 2.0 or more resets it.
            timerFreeFall += it.time();
        } else {
            timerFreeFall = 0;
        }

        return timerFreeFall;
    }

    @Override
    public void startInner() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void stopInner() {
        sensorManager.unregisterListener(this, accelerometer);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        double f = Math.sqrt(Math.pow(sensorEvent.values[0], 2) + Math.pow(sensorEvent.values[1], 2) + Math.pow(sensorEvent.values[2], 2));
        f = Math.abs(f);
        accelerationObserver.onNext(f);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
