/*
 * Base for particle motion models driven by locator events. Sensor batches and INS statistics are
 * buffered per sensor into three queues, and each time-stamp event hands the particle collection
 * to the subclass's propagate. The particle count is published under a config key whose listener
 * writes it back into this object. MotionState.debugMode changes how dispatch and the loops below
 * behave.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import java.util.Queue;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.InsDataEvent;
import org.cyvadex.ios.nav.ref.locator.LocatorEvent;
import org.cyvadex.ios.nav.ref.locator.LocatorListener;
import org.cyvadex.ios.nav.ref.locator.SampleCollection;
import org.cyvadex.ios.nav.ref.locator.SensorDataSet;
import org.cyvadex.ios.nav.ref.locator.SensorSample;
import org.cyvadex.ios.nav.ref.locator.SensorType;
import org.cyvadex.ios.nav.ref.locator.TimeStamp;
import org.cyvadex.ios.nav.tool.RingQueue;
import org.cyvadex.ios.nav.tool.StatsRecord;

public abstract class ParticleFilterBase implements LocatorListener {
    /**
     * Field initialisers run before the constructor body, so the queues are created with 1000, not
     * with any later configured count.
     */
    public int particleCount = 1000;

    public static final String configKey;

    static {
        // The config key is stored masked and unmasked at class load.
        int[] mask = { 29, 49, 30, 61, 72 };
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= mask[i % 5];
        }
        configKey = new String(chars).intern();
    }

    // Called by this.onPosition().
    public abstract void propagate(
            SampleCollection<MotionState> particles,
            double distance, double heading, double deltaT);

    public final Queue<SensorSample> accelQueue;
    public final Queue<SensorSample> magnetQueue;
    public final Queue<SensorSample> gyroQueue;

    public ParticleFilterBase() {
        accelQueue = new RingQueue<SensorSample>(particleCount);
        magnetQueue = new RingQueue<SensorSample>(particleCount);
        gyroQueue = new RingQueue<SensorSample>(particleCount);

        ParticleCountListener configListener = new ParticleCountListener(this);

        // Registers the default as the string "1000", with a ParticleCountListener bound to this
        // instance.
        ConfigManager.store.register(configKey,
                Integer.toString(particleCount), configListener);
    }

    public static void setParticleCount(ParticleFilterBase that, int particleCount) {
        that.particleCount = particleCount;
    }

    private double meanX() {
        double x = 0;

        return x;
    }

    private double meanY() {
        double y = 0;

        return y;
    }

    // Queue the INS readings of each record per sensor.
    private void addInsData(InsDataEvent data) {
        INSData read = data.getInsData();
        // Each stats record is split across the queues: standard deviations go to accelQueue,
        // ranges to magnetQueue and means to gyroQueue, all stamped with the event time.
        StatsRecord[] samples = read.getStats();

        // The count check keeps the do-while from reading samples[0] when there are no records.
        // The stats array must hold at least getSampleCount() entries or indexing throws.
        if (MotionState.debugMode || 0 < read.getSampleCount()) {
            int i = 0;
            do {
                accelQueue.add(new SensorSample(samples[i].getXStd(),
                        samples[i].getYStd(), samples[i].getZStd(),
                        data.getTime()));
                magnetQueue.add(new SensorSample(samples[i].getXRange(),
                        samples[i].getYRange(), samples[i].getZRange(),
                        data.getTime()));
                gyroQueue.add(new SensorSample(samples[i].getXMean(),
                        samples[i].getYMean(), samples[i].getZMean(),
                        data.getTime()));
            } while (++i < read.getSampleCount());
        }
    }

    // Queue sensor readings by sensor type.
    private void addSensorReadings(SensorDataSet data) {
        int i;
        SensorSample[] readings = data.getSamples();

        // A batch without a sample array is ignored, and so is any sensor type other than the
        // three below.
        if (readings == null) {
            return;
        }

        if (data.getSensorType() == SensorType.ACCELERATION_SENSOR) {
            // An empty array skips the do-while, which would otherwise index readings[0].
            if (MotionState.debugMode || 0 < readings.length) {
                i = 0;
                do {
                    accelQueue.add(readings[i]);
                } while (++i < readings.length);
            }
        } else if (data.getSensorType() == SensorType.MAGNETIC_FIELD_SENSOR) {
            if (MotionState.debugMode || 0 < readings.length) {
                i = 0;
                do {
                    magnetQueue.add(readings[i]);
                } while (++i < readings.length);
            }
        } else if (data.getSensorType() == SensorType.GYROSCOPE_SENSOR) {
            if (MotionState.debugMode || 0 < readings.length) {
                i = 0;
                do {
                    gyroQueue.add(readings[i]);
                } while (++i < readings.length);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onPosition(
            SampleCollection<? extends Position3D> samples,
            LocatorEvent event) {

        TimeStamp tick;
        InsDataEvent insEvent;
        SensorDataSet data;
        double x;
        double y;
        double dt;

        // Event types are checked in turn. Outside debug mode the first match ends the call.
        if (event instanceof TimeStamp) {
            tick = (TimeStamp) event;

            // The two means fill propagate's distance and heading slots, and the tick delta fills
            // deltaT. The unchecked cast assumes MotionState particles; under erasure a mismatch
            // surfaces only when propagate reads an element.
            x = meanX();
            y = meanY();
            dt = tick.getDelta();

            /*
             * Pass PF samples to propagation method.
             */
            propagate(
                    (SampleCollection<MotionState>) samples, x, y, dt);

            if (!MotionState.debugMode) {
                return;
            }
        }

        if (event instanceof InsDataEvent) {
            insEvent = (InsDataEvent) event;

            addInsData(insEvent);

            if (!MotionState.debugMode) {
                return;
            }
        }

        if (event instanceof SensorDataSet) {
            data = (SensorDataSet) event;

            addSensorReadings(data);

        }
    }
}
