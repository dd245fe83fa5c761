/*
 * Turns the weighted particle set into one MotionState. computePosition sums each particle's
 * coordinates and heading scaled by its weight, while maxWeightPosition copies the heaviest
 * particle. Both stamp the result with the current clock time and flag it as computed. When the
 * result has no attributes yet, both attach a store holding weightKey as the reciprocal of
 * rmsDistance.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.Clock;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.ref.locator.SampleIterator;

// Output locator for MCL particle locator.
/**
 * Compute current best guess of location from particles.
 *
 */
public class MotionStateEstimator extends
        org.cyvadex.ios.nav.ref.locator.AbstractPositionLocator<MotionState> {

    // Attribute key for the weight of a computed position.
    public static final Profile weightKey;

    static {
        // The attribute name is stored masked and unmasked at class load.
        AttributeRegistry registry = AttributeRegistry.instance;
        int[] mask = { 85, 22, 42, 108, 87 };
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= mask[i % 5];
        }
        weightKey = registry.attributeByName(new String(chars).intern());
    }

    @Override
    public final MotionState computePosition() {
        SampleIterator<MotionState> iter;
        MotionState particle;
        MotionState position;
        double weight;
        boolean debug = MotionState.debugMode;
        boolean first = debug;

        // When isReady() reports true, no estimate is built and callers get null.
        if (isReady()) {
            return null;
        }

        // Starting at the origin with heading 0 lets the loop just add weighted terms. clear()
        // runs before the iterator is taken.
        position = new MotionState(new Position3D(0f, 0f, 0f,
                Site.getDefault()), 0f);
        clear();

        iter = iterator();

        while (true) {
            Object next;
            if (first || iter.hasNext()) {
                next = iter.next();
            } else {
                position.computed = true; // Mark position as computed.
                position.timestamp = Clock.now();
                next = position.attributes;

                if (!debug) {
                    if (position.attributes == null) {
                        /*
                         * Create AttributeStore with fitness value based on
                         * inverse distance.
                         */
                        position.attributes = new AttributeStore(position);
                        // Example: an rmsDistance of 2 stores a weight of 0.5, so a tighter spread
                        // scores higher.
                        position.attributes.setValue(weightKey,
                                1f / rmsDistance(position));
                    }
                    return position;
                }
            }
            first = false;

            particle = (MotionState) next;
            weight = iter.getValue();

            // The site is compared by reference. The first particle replaces the default site, and
            // later particles leave it unchanged.
            if (position.site == Site.getDefault()) {
                position.site = particle.site; // Use particle site.
            }
            // Example: x=2 with weight 0.25 and x=6 with weight 0.75 give 0.5+4.5=5. The sum is a
            // weighted mean only when the weights add up to 1.
            position.x += particle.getX() * weight;
            position.y += particle.getY() * weight;
            position.z += particle.getZ() * weight;
            position.setHeading((float) (position.getHeading()
                    + particle.getHeading() * weight));
        }
    }

    /** Find particle with maximum weight. */
    @Override
    public final MotionState maxWeightPosition() {
        if (isReady()) {
            return null;
        }

        // Copying means the timestamp and computed flag below land on a new object, not on the
        // particle held by the collection.
        MotionState location = new MotionState(super.maxWeightPosition());

        location.timestamp = Clock.now();
        location.computed = true;

        if (location.attributes == null) {
            /*
             * Create AttributeStore with fitness value based on RMS
             * distance.
             */
            location.attributes = new AttributeStore(location);
            location.attributes.setValue(weightKey, 1f / rmsDistance(location));
        }

        return location;
    }
}
