/*
 * Watches the accelerometer while started and raises a MANDOWN alarm through the callback once the
 * device has stayed tilted at or below the set angle for longer than the set time. Each reading is
 * copied, screened, turned into the inclination of one device axis, and fed to a timer kept in
 * lastUnderAngle. The timer restarts after each alarm, so alarms repeat while the tilt lasts.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.mandown;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.loneworker.mvp.model.detectors.Detector;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.detectors.mandown.beans.ManDownSettings;

public class ManDownDetector extends Detector implements SensorEventListener {
    /**
     * Build.MODEL value on which the X axis is measured instead of the Y axis.
     */
    public static String TE390_G = "TELO_TE390_G";
    public SensorManager sensorManager;
    public float[] accelerometerData;
    public Sensor accelerometer;
    public float angle;
    /**
     * Sensor timestamp in nanoseconds when the current tilted spell began; 0 means no spell is
     * being timed.
     */
    public long lastUnderAngle;
    /**
     * Tilt duration in nanoseconds, as returned by getTiltTime.
     */
    public long time;
    public SensorEventCallback eventCallback;

    public ManDownDetector(Context context, ManDownSettings settings, SensorEventCallback eventCallback) {
        this.angle = settings.getAngle();
        this.time = settings.getTiltTime();
        this.eventCallback = eventCallback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override public void startInner() {
        // Resets the reading and the timer so a restart never resumes an earlier spell.
        accelerometerData = new float[3];
        lastUnderAngle = 0;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override public void stopInner() {
        sensorManager.unregisterListener(this, accelerometer);
        accelerometer = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        loadNewSensorData(event);

        Log.i("ManDownDetector", Build.MODEL + "accelerometerData 0=> " +
                accelerometerData[0] + " 1=> " + accelerometerData[1] + " 2=> " +
                accelerometerData[2]);

        double g2 = Math.sqrt(accelerometerData[0] * accelerometerData[0] +
                accelerometerData[1] * accelerometerData[1] + accelerometerData[2] *
                accelerometerData[2]);

        // Magnitudes above 11 m/s², well over gravity, mean the device is being jolted; such
        // readings are skipped entirely, neither starting nor resetting the timer.
        if (g2 > 11) return;

        double normOfg = Math.sqrt(accelerometerData[1] * accelerometerData[1] +
                accelerometerData[2] * accelerometerData[2]);
        double normOfg1 = Math.sqrt(accelerometerData[0] * accelerometerData[0] +
                accelerometerData[2] * accelerometerData[2]);
        double normOfg2 = Math.sqrt(accelerometerData[0] * accelerometerData[0] +
                accelerometerData[1] * accelerometerData[1]);

        // All three norms are zero only when every component is zero, which would give 0/0 (NaN)
        // angles; a single zero norm is fine, since a nonzero value over 0.0 gives Infinity and
        // atan yields 90°.
        if (normOfg2 == 0 && normOfg == 0 && normOfg1 == 0) return;

        double inclinationX = Math.abs(accelerometerData[0]) / normOfg;
        double inclinationAngleX = Math.toDegrees(Math.atan(inclinationX));

        // Angle of the axis above the horizontal plane: (0, 9.8, 0) gives 90°, (0, 6.93, 6.93)
        // gives 45°, and flat (0, 0, 9.8) gives 0°.
        double inclinationY = Math.abs(accelerometerData[1]) / normOfg1;
        double inclinationAngleY = Math.toDegrees(Math.atan(inclinationY));

        double inclinationZ = Math.abs(accelerometerData[2]) / normOfg2;
        double inclinationAngleZ = Math.toDegrees(Math.atan(inclinationZ));

        double currentAngle;
        if (Build.MODEL.equals(TE390_G)){
            currentAngle = inclinationAngleX;
            if (normOfg == 0) return;
        } else {
            currentAngle = inclinationAngleY;
        }

        Log.i("ManDownDetector", "currentAngle=>" + currentAngle + " angle=>" + angle);
        Log.i("ManDownDetector", "currentAngleX=>" + inclinationAngleX);
        Log.i("ManDownDetector", "currentAngleY=>" + inclinationAngleY);
        Log.i("ManDownDetector", "currentAngleZ=>" + inclinationAngleZ);
        // The spell start is recorded before the elapsed check, so the first tilted reading
        // measures 0 ns. E.g. angle 30 and 10 s: tilted readings from t0 alarm once one arrives
        // after t0 + 10,000,000,000 ns, and any reading above 30° restarts the spell.
        if (currentAngle <= angle && lastUnderAngle == 0) {
            lastUnderAngle = event.timestamp;
        }
        if (currentAngle > angle) {
            lastUnderAngle = 0;
        }
        if (event.timestamp - lastUnderAngle > time && currentAngle <= angle) {
            lastUnderAngle = event.timestamp;
            // Ending at 0 makes the next tilted reading start a fresh spell, so another alarm
            // needs another full tilt time.
            lastUnderAngle = 0;
            eventCallback.alarm(EmergencyEventType.MANDOWN);
        }
    }

    private void loadNewSensorData(SensorEvent event) {
        final int type = event.sensor.getType();

        if (type == Sensor.TYPE_ACCELEROMETER) {
            // The clone keeps a private copy; other sensor types leave the previous reading in
            // place.
            accelerometerData = event.values.clone();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
