package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.tool.GaussianUtil;

/**
 * Filter that weights samples around the last GPS fix using the one-dimensional Gaussian distribution.
 * The weight of a sample is the product of the densities along x, y and z, treating the axes as independent.
 */
public class WeightedPositionFilter implements LocatorListener {

    /**
     * Class logger.
     */
    public final static Logger LOG = Logger.getLogger(WeightedPositionFilter.class);
    /**
     * Samples at this distance from the fix or farther get zero weight.
     */
    public float threshold;
    /**
     * The last GPS source object.
     */
    public GpsFixEvent lastSource;

    /**
     * Creates a new listener which filters position based on the last GPS fix.
     */
    public WeightedPositionFilter() {
        super();

        threshold = Float.POSITIVE_INFINITY;
        WeightConfigListener listener = new WeightConfigListener(this);

        ConfigManager.store.putChecked(strings[0], Float.toString(threshold), listener);
    }

    /**
     * Changes the threshold size of the GPS circle.
     */
    public static void setThreshold(WeightedPositionFilter filter, float threshold) {

        filter.threshold = threshold;
    }

    /**
     * Re-weights a positional collection based on a reference position and it's accuracy.
     *
     * @param collection   source for the updates.
     * @param source       generator of the reference position.
     * @param elapsedTime time passed to the source's weight computation.
     */
    private void weightPositions(SampleCollection<? extends Position3D> collection, GpsFixEvent source, long elapsedTime) {
        float weight;
        boolean debug = AbstractSensorLocator.debugFlag;
        if (collection.isReady()) {
            return;
        }
        Position3D centerPos = source.getPosition();

        if (centerPos == null) {
            return;
        }
        double distance;
        double sigma = source.getAccuracy() * source.getWeight(elapsedTime);
        if (sigma == Double.POSITIVE_INFINITY) {
            return;
        }

        for (SampleIterator<? extends Position3D> it = collection.iterator(); it.hasNext();) {
            Position3D point = it.next();
            distance = centerPos.distanceTo(point);

            if (threshold > distance) {
                // Gaussian density around the fix on each axis.
                weight = (float) GaussianUtil.gaussianDensity(point.x, centerPos.x, sigma) *
                        (float) GaussianUtil.gaussianDensity(point.y, centerPos.y, sigma) *
                        (float) GaussianUtil.gaussianDensity(point.z, centerPos.z, sigma);

                // Adjust the sample weight.
                it.adjust(weight);

                if (debug) {
                    it.adjust(0);
                }
            } else {
                it.adjust(0);
            }
        }
        // Finish the weighting pass.
        collection.advance();
        collection.clear();
    }

    /**
     * Changes the sample weights based on the distance and accuracy of a GPS fix.
     *
     * @param positionCol array of the current calculated positions.
     * @param newSource the new source from which to weight the position.
     */
    @Override
    public final void onPosition(SampleCollection<? extends Position3D> positionCol, LocatorEvent newSource) {
        long timeDelta;

        if (newSource instanceof TimeStamp) {
            TimeStamp timeStamp = (TimeStamp) newSource;

            if (this.lastSource == null) {
                return;
            } else if (lastSource.isExpired()) {
                LOG.info(new StringBuilder(strings[3])
                        .append(newSource.toString()).toString());
                this.lastSource = null;
                positionCol.setAttribute(strings[2], new Float(0));
                return;
            }

            timeDelta = timeStamp.getDelta();

            // Filter Positions according to the last fix.
            weightPositions(positionCol, this.lastSource, timeDelta);
            float weight = timeStamp.elapsedIntervals(timeStamp.getDelta());
            positionCol.setAttribute(strings[2], new Float(weight));

            LOG.info(new StringBuilder(strings[1]).append(newSource.toString()).toString());

            if (!AbstractSensorLocator.debugFlag) {
                return;
            }
        }

        if (newSource instanceof GpsFixEvent) {
            lastSource = (GpsFixEvent) newSource;
        }
    }

    public static final String strings[];

    static
    {
        String encoded[] = { "", "", "", "" };
        String as[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            int i;
            char ac[] = encoded[n].toCharArray();
            for (int j = 0; ac.length > j; j++) {
              char c = ac[j];
              switch (j % 5) {
              case 0:
                i = 37;
                break;
              case 1:
                i = 101;
                break;
              case 2:
                i = 2;
                break;
              case 3:
                i = 84;
                break;
              default:
                i = 52;
              }
              ac[j] = (char)(c ^ i);
            }
            as[n] = (new String(ac)).intern();
        }
        strings = as;
    }
}
