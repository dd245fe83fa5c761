/*
 * Advances every particle one time step with a steering-style motion model. Each particle draws
 * its own noisy travel distance and steering angle, moves along its heading plus a steering
 * correction, and turns by an amount derived from the same angle. The four noise and scale
 * parameters are registered as configuration values under keys decoded at class load and updated
 * through a MotionModelConfigListener.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import java.util.Iterator;
import java.util.Random;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.ref.locator.SampleCollection;

public class VehicleMotionModel extends ParticleFilterBase {

    public static final String configKeys[];

    public float speedStdDev = 1.5f,
            distanceScale = 1.5f,
            sigmaDistance = 2f, sigmaHeading = 10f;

    static {
        // Config keys are stored masked and unmasked at class load.
        int[] mask = { 53, 124, 115, 93, 79 };
        String[] masked = { "", "", "", "" };
        configKeys = new String[masked.length];
        for (int k = 0; k < masked.length; k++) {
            char[] chars = masked[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= mask[i % 5];
            }
            configKeys[k] = new String(chars).intern();
        }
    }

    /**
     * The base constructor has already run, so the particle-count key and the sensor queues exist
     * before these four keys are registered.
     */
    public VehicleMotionModel() {
        /*
         * Setup listening for configuration events on config keys.
         */
        MotionModelConfigListener configListener = new MotionModelConfigListener(
                this);

        ConfigManager.store.register(configKeys[3],
                Float.toString(speedStdDev), configListener);
        ConfigManager.store.register(configKeys[0],
                Float.toString(distanceScale), configListener);
        ConfigManager.store.register(configKeys[1],
                Float.toString(sigmaDistance), configListener);
        ConfigManager.store.register(configKeys[2],
                Float.toString(sigmaHeading), configListener);

        // In debug mode each instance bumps the shared count that MonteCarloPipeline checks before
        // toggling debugMode.
        if (MotionState.debugMode) {
            ++AbstractService.instanceCount;
        }
    }

    public static void setSpeedStdDev(VehicleMotionModel that, float value) {
        that.speedStdDev = value;
    }

    public static void setDistanceScale(VehicleMotionModel that, float value) {
        that.distanceScale = value;
    }

    public static void setSigmaDistance(VehicleMotionModel that, float value) {
        that.sigmaDistance = value;
    }

    public static void setSigmaHeading(VehicleMotionModel that, float value) {
        that.sigmaHeading = value;
    }

    @Override
    public final void propagate(
            SampleCollection<MotionState> particles, double distance,
            double heading, double deltaT) {

        Iterator<?> iter;
        MotionState particle;
        double phi;
        Random random;
        float signalStdDev;
        double delta;
        double direction;
        double noisyDistance;
        double steering;
        double oldHeading;
        double course;
        boolean debug = MotionState.debugMode;
        boolean first = debug;

        if (particles.isReady()) {
            return;
        }

        iter = particles.iterator();
        random = particles.getRandom();

        // With the defaults 1.5 and 1.5 this is 1/3, which makes distanceScale*signalStdDev 0.5
        // below.
        signalStdDev = 1 / (speedStdDev + distanceScale);

        while (true) {
            Object next;
            if (first || iter.hasNext()) {
                next = iter.next();
            } else if (!debug) {
                particles.clear();
                return;
            } else {
                next = particles;
            }
            first = false;

            particle = (MotionState) next;

            // Scale distance and heading. (Units: deg)
            noisyDistance = random.nextGaussian() * sigmaDistance + distance;
            // Heading is given in degrees.
            steering = Math.toRadians(random.nextGaussian() * sigmaHeading
                    + heading);

            // The heading argument and sigmaHeading are in degrees and converted above. Example:
            // steering 45° gives tan 1, so phi = atan(0.5) ≈ 0.464 rad. Near ±90°, phi tends to
            // ±90° and stays finite.
            phi = distanceScale * signalStdDev * Math.tan(steering);
            phi = Math.atan(phi);
            oldHeading = particle.getHeading();

            // Propagate position of each particle.
            delta = noisyDistance * deltaT / 1e3;
            // Travel is noisyDistance*deltaT/1000, so distance 2 with deltaT 500 gives 1. The
            // particle then moves along its old heading plus phi.
            course = oldHeading + phi;

            particle.x += Math.cos(course) * delta;
            particle.y += Math.sin(course) * delta;

            // In the example (cos phi ≈ 0.894, delta 1), direction ≈ 0.894 and the heading grows
            // by ≈ 0.298 rad. As steering nears ±90°, direction tends to ±2·delta with the
            // defaults.
            direction = Math.tan(steering) * Math.cos(phi) * delta;

            particle.setHeading((float) (oldHeading + direction * signalStdDev));
        }
    }

}
