/*
 * Reweights samples around the last reference point reading. An RpFixEvent is only stored. Each
 * later TimeStamp either drops that reading once it has expired and sets a sample-set attribute to
 * 0, or scores every sample by Gaussian density around the reading and sets that attribute to the
 * time stamp's elapsed interval count. Samples farther from the reading than minWeight get weight
 * 0, and that limit is a config setting registered in the constructor.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.tool.GaussianUtil;

/**
 * Updates the sample weights from the last reference point fix.
 */
public class WeightUpdater implements LocatorListener {


	public static final String[] strings;
    public static final Logger log = Logger.getLogger(WeightUpdater.class);

    public RpFixEvent lastReading;
    /**
     * Compared with the distance from the reading to each sample. The default of positive infinity
     * lets every finite distance through.
     */
    public float minWeight = Float.POSITIVE_INFINITY;

    static {
		String[] decoded = new String[4];
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = "".toCharArray();
			int xork;
			int len = chars.length;

			for (int i = 0; i < len; i++) {
				switch (i % 5) {
					case 0: xork = 90; break;
					case 1: xork = 34; break;
					case 2: xork = 76; break;
					case 3: xork = 29; break;
					default: xork = 13; break;
				}
				chars[i] = (char) (chars[i] ^ xork);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
    }

    private void updateWeights(final SampleCollection<? extends Position3D> filter, final RpFixEvent point,
                               final long timeDelta) {
        boolean debug = AbstractSensorLocator.debugFlag;
        // A sample set that reports isReady is left untouched.
        if (filter.isReady()) {
            return;
        }

        final Position3D mean = point.getPosition();
        if (mean == null) {
            return;
        }

        // The spread grows with the reading's age: sigma times elapsedIntervals. For example,
        // sigma 2, a delta of 1000 ms and a reading 2500 ms old give 2 × (2500 / 1000 + 1) = 6. A
        // delta of zero or less counts as one interval.
        final double varianceInSigma = point.getSigma() * point.elapsedIntervals(timeDelta);
        // An infinite spread skips the update, so existing weights stay as they were.
        if (varianceInSigma == Double.POSITIVE_INFINITY) {
            return;
        }

        final SampleIterator<? extends Position3D> counter = filter.iterator();

        if (debug || counter.hasNext()) {
            while (true) {
                Position3D pos = counter.next();
                double weightedMean = mean.distanceTo(pos);

                // Within the limit, the weight is the product of three one-dimensional densities,
                // one per axis, all with the same spread. Otherwise the sample's weight becomes 0.
                if (minWeight > weightedMean) {
                    float weight = (float) GaussianUtil.gaussianDensity(pos.x, mean.x, varianceInSigma)
                    * (float) GaussianUtil.gaussianDensity(pos.y, mean.y, varianceInSigma)
                    * (float) GaussianUtil.gaussianDensity(pos.z, mean.z, varianceInSigma);

                    counter.adjust(weight);
                    if (debug) {
                        counter.adjust(0);
                    }
                } else {
                    counter.adjust(0);
                }
                // commit the weights once all samples are visited
                while (!counter.hasNext()) {
                    // Once the iterator is exhausted, the sample set is advanced and cleared; with
                    // the debug flag off, this ends the method.
                    filter.advance();
                    filter.clear();
                    if (!debug) {
                        return;
                    }
                }
            }
        }
        // Reached when the sample set has no samples, so advance and clear still run once.
        filter.advance();
        filter.clear();
    }

    @Override
    public final void onPosition(final SampleCollection<? extends Position3D> filter, final LocatorEvent object) {
        if (object instanceof TimeStamp) {
            final TimeStamp time = (TimeStamp) object;
            if (lastReading == null) {
                return;
            }
            // Expiry uses the reading's own timeoutMillis, 10000 ms unless changed. The reading is
            // then dropped, and weights stay as they are until a new RpFixEvent arrives.
            if (lastReading.isExpired()) {
                log.info(new StringBuilder(strings[3]).append(object.toString()).toString());
                lastReading = null;
                filter.setAttribute(strings[2], new Float(0.0));
                return;
            }
            updateWeights(filter, lastReading, time.getDelta());
            // The attribute gets the time stamp's count of getDelta-sized intervals, as
            // elapsedIntervals computes it, converted to float.
            float push = time.elapsedIntervals(time.getDelta());
            filter.setAttribute(strings[2], new Float(push));
            log.info(new StringBuilder(strings[1]).append(object.toString()).toString());
            if (!AbstractSensorLocator.debugFlag) {
                return;
            }
        }
        if (object instanceof RpFixEvent) {
            // Storing the reading does not touch the weights; they change on the next TimeStamp.
            lastReading = (RpFixEvent) object;
        }
    }

    public static void setMinWeight(WeightUpdater target, float minWeight) {
		target.minWeight = minWeight;
	}

	/**
	 * Registers the distance limit setting.
	 */
    public WeightUpdater() {
        // Float.toString turns the default minWeight into the text "Infinity", which
        // Float.parseFloat reads back as positive infinity. The listener writes parsed values back
        // through setMinWeight.
        ConfigManager.store.putChecked(strings[0], Float.toString(minWeight), new MinWeightConfigListener(this));
	}
}
