package org.cyvadex.ios.nav.ref.locator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cyvadex.ios.common.Clock;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Abstract position collection
 *
 * @param <T> source position type
 */
public abstract class AbstractPositionLocator<T extends Position3D> implements SampleCollection<T> {

    public final static Random random = new Random();


    public final List<Candidate> measurements;

    /**
     * Named attributes of the collection
     */
    public final Map<String, Object> attributes;
    public long lastUpdateTime;

    public T current;

    /**
     * Set once the scores are normalized, cleared whenever samples or scores change.
     */
    public boolean dirty;

    public AbstractPositionLocator() {
        this.measurements = new ArrayList<Candidate>();
        this.attributes = new HashMap<String, Object>();
    }

    /**
     * Get all positions
     *
     * @param p current locator
     * @return source container
     */
    public static List getMeasurements(AbstractPositionLocator p) {
        return p.measurements;
    }

    /**
     * Set the normalized flag of a locator
     *
     * @param p the locator
     * @param state new container state
     */
    public static void setDirty(AbstractPositionLocator p, boolean state) {
        p.dirty = state;
    }

    /**
     * Compute standard deviation of radial distance of measurements from a point.
     *
     * @param point source point
     * @return standard distance to point
     */
    public final float rmsDistance(T point) {
        if (isReady()) return Float.POSITIVE_INFINITY;

        float sum = 0;
        for (T src : this) {
            final float x = src.x - point.x;
            final float y = src.y - point.y;
            final float z = src.z - point.z;
            sum += (x * x + y * y + z * z);
        }
        return (float) Math.sqrt(sum / size());
    }

    public final int size() {
        return measurements.size();
    }

    @Override
    public final boolean isReady() {
        return measurements.isEmpty();
    }

    /** The effective number of samples (one over the sum of the squared normalized weights) is below the threshold. */
    @Override
    public final boolean isDegenerate(int threshold) {
        if (threshold < 0 || isReady()) return false;
        clear();
        double sum = 0;
        for (final Candidate src : measurements) {
            sum += Candidate.getScore(src) * Candidate.getScore(src);
        }
        return sum > 0 && 1.0 / sum < threshold;
    }

    @Override
    public final boolean waitFor(long delay) {
        if (delay < 0) return false;
        final long deadline = lastUpdateTime + delay;
        return (deadline < 0) ? false : Clock.now() > deadline;
    }

    @Override
    public final boolean addSample(T point, float weight) {
        if (Float.isNaN(weight) || weight < 0) return false;
        measurements.add(new Candidate(this, point, weight));
        dirty = false;
        return true;
    }

    @Override
    public final T current() {
        return current;
    }

    @Override
    public final void reset() {
        measurements.clear();
    }

    @Override
    public final SampleIterator<T> iterator() {
        return new LocatorIterator<T>(this);
    }

    @Override
    public final void setMode(LocatorMode m) {
        switch (m) {
            case MAP:
                current = maxWeightPosition();
                break;
            case MSSE:
                current = computePosition();
                break;
            default:
                break;
        }
    }


    /**
     * Draw positions from the measurements in proportion to their normalized scores
     *
     * @param resampleSize number of draws
     * @return drawn positions
     */
    public final List<T> resample(int resampleSize) {
        clear();
        List<T> points = new ArrayList<T>(resampleSize);


        double[] queries = new double[resampleSize];
        for (int j = 0; j < queries.length; j++)
            queries[j] = random.nextDouble();

        Arrays.sort(queries);

        double[] cumulative = new double[measurements.size() + 1];
        cumulative[0] = 0;
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = cumulative[i - 1] + Candidate.getScore(measurements.get(i - 1));
        }

        int i = 1;
        for (int j = 0; j < queries.length; j++) {
            while (i < cumulative.length) {
                if (cumulative[i - 1] <= queries[j] && queries[j] < cumulative[i]) {
                    points.add((T) Candidate.getPosition(measurements.get(i - 1)));
                    break;
                }
                i += 1;
            }
        }
        return points;

    }

    /**
     * Get an attribute
     *
     * @param attrName attribute name
     * @return attribute value
     */
    @Override
    public final Object getAttribute(String attrName) {
        return attributes.get(attrName);
    }

    /**
     * Set an attribute
     *
     * @param attrName attribute name
     * @param attrValue attribute value
     */
    @Override
    public final void setAttribute(final String attrName, Object attrValue) {
        if (attrValue != null) {
            attributes.put(attrName, attrValue);
        }
    }




    /**
     * Build position estimate from container
     *
     * @return position estimate
     */
    public abstract T computePosition();

    /**
     * Normalize scores so that they sum to one
     */
    @Override
    public final void clear() {

        if (!dirty && !isReady()) {
            float max = 0;
            dirty = true;
            for (final Candidate src : measurements) {
                max += Candidate.getScore(src);
            }
            if (max <= 0) {
                final float value = 1f / measurements.size();
                for (final Candidate src : measurements) {
                    Candidate.setScore(src, value);
                }
            } else {
                for (final Candidate src : measurements) {
                    Candidate.setScore(src, Candidate.getScore(src) / max);
                }
            }
        }
    }


    /**
     * Get the max weight point from collection's measurements
     *
     * @return the max weight point
     */
    public T maxWeightPosition() {
        clear();
        return (T) Candidate.getPosition(Collections.max(measurements));

    }

    /**
     * Apply pending ranks to the scores and reset all ranks to NaN
     */
    @Override
    public final void advance() {
        if (isReady()) return;
        float sum = 0, max = 0;
        for (final Candidate src : measurements) {
            if (!Float.isNaN(Candidate.getRank(src))) {
                sum += Candidate.getRank(src);
                max += Candidate.getScore(src) * Candidate.getRank(src);
            }
        }
        if (sum <= 0 || max <= 0) {
            for (final Candidate src : measurements) {
                Candidate.setRank(src, Float.NaN);
            }
            return;
        }
        for (Candidate src : measurements) {
            if (!Float.isNaN(Candidate.getRank(src))) {
                Candidate.setScore(src, Candidate.getScore(src) * Candidate.getRank(src));
            }
            Candidate.setRank(src, Float.NaN);
        }
        lastUpdateTime = Clock.now();
        dirty = false;
    }

    @Override
    public final Random getRandom() {
        return random;
    }
}
