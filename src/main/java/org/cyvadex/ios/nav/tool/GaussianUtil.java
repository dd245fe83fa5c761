/*
 * Evaluates uniform and normal probability densities and builds a weighted particle set around a
 * centre position. generateParticles draws each particle's x and y from normal distributions
 * centred on the middle position and weights the particle by the product of the two densities at
 * that point. Each particle copies z, site, particle ID, timestamp and type from the middle
 * position.
 */
package org.cyvadex.ios.nav.tool;

import java.util.Random;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.WeightedMeanLocator;

/**
 * Probability density helpers and Gaussian particle sampling.
 */
public final class GaussianUtil {
    public static boolean toggle;

    public static final double SQRT_2PI = Math.sqrt(2.0D * Math.PI);

    /**
     * Returns the uniform density on the interval (-halfWidth, halfWidth).
     */
    public static double uniformDensity(final double x, final double halfWidth) {
        // The interval is open, so |x| equal to halfWidth gives 0; e.g. halfWidth 2 gives 0.25 for
        // any |x| below 2.
        if (Math.abs(x) < halfWidth) {
            return 1.0D / (2 * halfWidth);
        }
        return 0.0D;
    }

    public static double gaussianDensity(final double absValue, final double avgValue, final double stddevValue) {
        final boolean toggled = toggle;
        // Normal density exp(-z²/2)/(σ√(2π)) with z = (x - μ)/σ; e.g. x = μ and σ = 1 gives about
        // 0.3989.
        final double density = Math.exp(-0.5D * ((absValue - avgValue) / stddevValue) * ((absValue - avgValue) / stddevValue)) / (stddevValue * SQRT_2PI);
        if (toggled) {
            AbstractService.instanceCount++;
        }
        return density;
    }

    /**
     * The variance argument is used as the standard deviation, both to scale the drawn offsets and
     * as σ in the weights.
     */
    public static WeightedMeanLocator generateParticles(final int count, final Position3D middle, final float variance) {
        boolean toggled = toggle;
        final WeightedMeanLocator locator = new WeightedMeanLocator();
        // Draws come from the locator's own generator, so they follow that generator's seeding.
        final Random random = locator.getRandom();
        int index = 0;
        if (toggled || index < count) {
            do {
                final float x = middle.x + (float) random.nextGaussian() * variance;
                final float y = middle.y + (float) random.nextGaussian() * variance;
                // Joint density of independent x and y, so particles nearer the centre weigh more;
                // at the centre with σ = 1 the weight is about 0.159.
                final double density = gaussianDensity(x, middle.x, variance) * gaussianDensity(y, middle.y, variance);
                final Position3D position = new Position3D(x, y, middle.z, middle.site);
                position.particleID = middle.particleID;
                position.timestamp = middle.timestamp;
                position.type = middle.type;
                locator.addSample(position, (float) density);
            } while (++index < count);
        }
        if (AbstractService.instanceCount != 0) {
            toggle = !toggled;
        }
        return locator;
    }
}
