/*
 * Turns raw inertial and magnetic readings into a stride length and a heading bias, and hands both
 * to subclasses on each timing event. onPosition is the single entry point. Acceleration and INS
 * samples feed the step detector, and each detection drives the stride estimator. Magnetic
 * readings fill a windowed median. A TimeStamp event then reads both models, empties the magnetic
 * window and calls the abstract update. Two boolean config options, registered at construction,
 * decide whether the adaptive stride and the magnetic bias are used or replaced by fixed values.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.tool.AccelStepDetector;
import org.cyvadex.ios.nav.tool.FusionFilter;
import org.cyvadex.ios.nav.tool.InertialSample;
import org.cyvadex.ios.nav.tool.LocatorSource;
import org.cyvadex.ios.nav.tool.WindowedStatistic;
import org.cyvadex.ios.nav.tool.StrideLengthEstimator;
import org.cyvadex.ios.nav.tool.WindowedMedian;

/** sensor kinematics with heading model */
public abstract class AbstractSensorLocator implements LocatorListener {
    /**
     * Config keys for the two boolean options: the constructor registers index 0 for magnetic
     * correction and index 1 for adaptive step.
     */
    public final static String[] configKeys = new String[]{decode(""), decode("")};

    public static final Logger logger = Logger.getLogger(AbstractSensorLocator.class);
    /** Opaque flag of the locator listeners; false. */
    public static boolean debugFlag;
    /**
     * Step detector whose accept returns true when a sample completes a detection; only then is
     * the stride estimator fed its locators.
     */
    public final LocatorSource accelerationModel = new AccelStepDetector();
    public final StrideLengthEstimator stepModel = new FusionFilter();
    /**
     * Collects magnetic readings between TimeStamp events; onPosition clears it after each one, so
     * each bias covers a single interval.
     */
    public final WindowedStatistic magneticModel = new WindowedMedian();
    /** correct heading bias */
    public boolean useMagneticCorrection;
    /** adjust step size */
    public boolean useAdaptiveStep;

    /** create empty locator */
    public AbstractSensorLocator() {
        // One listener serves both keys; the defaults come from the fields, which are still false
        // at this point because nothing has set them yet.
        final BooleanOptionListener l =new BooleanOptionListener(this);
        ConfigManager.store.register(configKeys[1],
                Boolean.toString(this.useAdaptiveStep), l);
        ConfigManager.store.register(configKeys[0],
                Boolean.toString(this.useMagneticCorrection), l);
    }

    /** Decode a stored config key */
    private static String decode(String s) {
        // Each char is XORed with a key picked by its index modulo five, so applying the routine
        // twice restores the input; the result is interned.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 63;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * Static setters let the option listener change the flags on a given instance.
     */
    public static void setUseAdaptiveStep(AbstractSensorLocator instance, boolean useAdaptiveStep) {

        instance.useAdaptiveStep = useAdaptiveStep;
    }

    public static void setUseMagneticCorrection(AbstractSensorLocator instance, boolean useMagneticCorrection) {

        instance.useMagneticCorrection = useMagneticCorrection;
    }

    /**
     * Build new position estimate
     *
     * @param collection source container
     * @param stepModel stride length
     * @param magneticModel heading bias
     * @param deltaTime elapsed time
     */
    public abstract void update(SampleCollection<? extends Position3D> collection, double stepModel, double magneticModel, long deltaTime);

    private void onInsData(InsDataEvent e) {
        final INSData data = e.getData();
        final InertialSample[] samples = data.getSamples();


        // Loops to the reported sample count rather than the array length, and passes the event
        // timestamp for every sample instead of a per-sample one.
        for (int i = 0; i < data.getSampleCount(); i++) {
            magneticModel.add(samples[i].getMagnetic());
            if (accelerationModel.accept(samples[i].getAccelX(), samples[i].getAccelY(), samples[i].getAccelZ(), e.getTimestamp()))
                stepModel.estimate(accelerationModel.getLocators());
        }
    }

    /**
     * Receive sensor events
     *
     * @param e source event
     */
    private void onSensorEvent(SensorDataSet e) {
        final SensorSample[] samples = e.getSamples();
        // A set without a sample array is ignored.
        if (samples == null) return;


        if (e.getSensorType() == SensorType.ACCELERATION_SENSOR) {
            for (int i = 0, m = samples.length; i < m; i++) {
                final SensorSample sensorSample = (samples[i]);
                if (accelerationModel.accept(sensorSample.getX(), sensorSample.getY(), sensorSample.getZ(), sensorSample.getTimestamp())) {
                    stepModel.estimate(accelerationModel.getLocators());
                }
            }
        } else if (e.getSensorType() == SensorType.MAGNETIC_FIELD_SENSOR) {
            for (int i = 0, m = samples.length; i < m; i++) {
                final SensorSample j = (samples[i]);
                // Only the X component of each magnetic sample enters the window.
                magneticModel.add(j.getX());
            }

        }

    }

    @Override
    public final void onPosition(SampleCollection<? extends Position3D> collection, LocatorEvent e) {
        // Events of any other type fall through every branch with no effect.
        if (e instanceof TimeStamp) {
            double bias;
            // Without adaptive stride a fixed 0.75 is passed; without magnetic correction the bias
            // is NaN, so update must treat NaN as no bias.
            final double step = useAdaptiveStep ? stepModel.getValue() : 0.75;
            if (useMagneticCorrection)
                bias = magneticModel.getValue();
            else bias = Double.NaN;

                // The window is cleared before update even when the bias was not read, so old
                // readings never carry into the next interval.
                magneticModel.clear();
                update(collection, step, bias, ((TimeStamp) e).getDelta());

        } else if (e instanceof InsDataEvent) {
            onInsData((InsDataEvent) e);
        } else if (e instanceof SensorDataSet)
            onSensorEvent((SensorDataSet) e);
   
    }
}
