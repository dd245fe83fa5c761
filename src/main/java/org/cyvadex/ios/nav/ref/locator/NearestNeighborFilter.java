/*
 * Reweights position samples against the most recent LocatorSummary. A LocatorSummary event is
 * stored as the reference. Each later TimeStamp event, while that reference is present and not
 * expired, builds a WeightedMeanLocator from the reference's candidates and gives every sample the
 * weight of its nearest locator sample, then advances and clears the collection. An expired
 * reference is dropped, so ticks do nothing until a new summary arrives.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.rpbased.Candidate;

/**
 * Implements a filter which grabs information from the last locator source.
 * Each sample is re-weighted with the value of the nearest position of a locator built from the last source's candidates.
 */
public class NearestNeighborFilter implements LocatorListener {
    /**
     * Class logger.
     */
    public final static Logger LOG = Logger.getLogger(NearestNeighborFilter.class);
    /**
     * Samples to record.
     */
    public int sampleCount;

    /**
     * The last source which generated an update.
     */
    public LocatorSummary lastSource;

    /**
     * Default constructor.
     */
    public NearestNeighborFilter() {
        super();

        // The default of 300 is handed to the config store as text under strings[2], together with
        // a listener bound to this filter.
        sampleCount = 300;
        IntSettingListener listener = new IntSettingListener(this);

        ConfigManager.store.putChecked(strings[2], Integer.toString(sampleCount), listener);
    }

    /**
     * Changes the number of samples used to calculate the weighted position.
     */
    public static void setSampleCount(NearestNeighborFilter filter, int sampleFactor) {

        // The value is read only when weightNeighbors builds its WeightedMeanLocator, so a change
        // applies from the next TimeStamp pass.
        filter.sampleCount = sampleFactor;
    }

    /**
     * Reweights the provided positional collection based on the locators provided.
     */
    private void weightNeighbors(SampleCollection<? extends Position3D> positions, Candidate locators[], long delta) {
        boolean debug = AbstractSensorLocator.debugFlag;

        // A ready collection, or a ready locator below, ends the pass with no weighting, advancing
        // or clearing.
        if (positions.isReady()) {
            return;
        }
        // Built anew on each pass from the reference candidates, with the current sampleCount
        // passed along.
        AbstractPositionLocator<Position3D> matrixLocator = new WeightedMeanLocator(locators, sampleCount);

        if (matrixLocator.isReady()) {
            return;
        }

        SampleIterator<? extends Position3D> iter = positions.iterator();
        SampleIterator matIter;

        if ((debug) || (iter.hasNext())) {
            do {
                Position3D position = iter.next();
                matIter = matrixLocator.iterator();

                float distance;
                Position3D neighbor = null;
                float weight = 0;
                float minDistance = Float.POSITIVE_INFINITY;

                // Linear scan for the nearest locator sample. For example, distances 2.0, 0.5 and
                // 1.0 lower minDistance to 2.0 and then 0.5, so the weight of the 0.5 sample is
                // kept. Any distance below 0.001 stops the scan at once.
                while (matIter.hasNext()) {
                    Position3D testPosition = (Position3D) matIter.next();
                    distance = testPosition.distanceTo(position);

                    // A practically identical position ends the search.
                    if (distance < 0.001f) {
                        neighbor = testPosition;
                        weight = matIter.getValue();

                        if (!debug) {
                            break;
                        }
                    }
                    if (distance < minDistance) {
                        neighbor = testPosition;
                        weight = matIter.getValue();

                        if (!debug) {
                            minDistance = distance;
                        }
                    }
                }

                // With an empty locator no neighbor is found, and continue jumps to the loop test,
                // leaving this sample's weight untouched.
                if (neighbor == null) {
                    continue;
                }

                if (debug) {
                    matIter = iter;
                } else {
                    // The sample is adjusted by the weight of its nearest locator sample.
                    iter.adjust(weight);
                }
            } while ((iter.hasNext()) && (!debug));
        }

        // Finish the weighting pass.
        positions.advance();
        positions.clear();
    }

    /**
     * Reweights a position position based on a last source update.
     */
    @Override
    public final void onPosition(SampleCollection<? extends Position3D> positionCol, LocatorEvent source) {

        if (source instanceof TimeStamp) {
            TimeStamp timeCapsule = (TimeStamp) source;

            // Without a stored summary, time ticks are ignored.
            if (this.lastSource == null) {
                return;
            }

            if (lastSource.isExpired()) {
                LOG.info(new StringBuilder(strings[1])
                        .append(source.toString()).toString());
                this.lastSource = null;
                return;
            }

            // Re-weight Positions according to the last source
            weightNeighbors(positionCol, this.lastSource.getLocators(), timeCapsule.getDelta());
            LOG.info(new StringBuilder(strings[0])
                    .append(source.toString()).toString());
            // Outside debug mode a TimeStamp event returns here, so it is never stored as the
            // reference even if it is also a LocatorSummary.
            if (!AbstractSensorLocator.debugFlag) return;
        }

        if (source instanceof LocatorSummary) {
            this.lastSource = (LocatorSummary) source;
        }
    }

    public static final String strings[];
    static
    {
        // Each entry is rebuilt by XORing every char with one of five values chosen by its index
        // mod 5, then interned. Entries 0 and 1 prefix the info logs, and entry 2 is the config
        // key.
        String encoded[] = { "", "", "" };
        String as[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            int i;
            char ac[] = encoded[n].toCharArray();
            for (int j = 0; ac.length > j; j++) {
              char c = ac[j];
              switch (j % 5) {
              case 0:
                i = 125;
                break;
              case 1:
                i = 126;
                break;
              case 2:
                i = 51;
                break;
              case 3:
                i = 43;
                break;
              default:
                i = 94;
              }
              ac[j] = (char)(c ^ i);
            }
            as[n] = (new String(ac)).intern();
        }
        strings = as;
    }
}
