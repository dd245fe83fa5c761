package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Accumulates raw three-component readings into fixed-duration windows and passes
 * the averaged sample to a {@link MotionChangeDetector} on each window boundary.
 * <p>
 * When the elapsed time reaches the sampling period, the accumulated sum is
 * divided by the number of accumulated samples and forwarded to the inner
 * motion-change detector once per elapsed period.
 * </p>
 */
public class AveragingSampler {

    public static int flowFlag;

    public MotionChangeDetector estimator;
    public int sampleCount;
    public double[] sums;
    public boolean result;

    // ── Internal helpers ───────────────────────────────────────────────────────

    /** Sum an incoming sample into the running accumulator. */
    private void accumulate(double[] sample) {
        if (sampleCount > 0) {
            sums[0] += sample[0];
            sums[1] += sample[1];
            sums[2] += sample[2];
            if (flowFlag != 0) {
                sums = sample;
            }
        } else {
            sums = sample;
        }
        sampleCount++;
    }

    /**
     * Divide the accumulator by the number of contributing samples.
     * Each component is divided by the same count (total contributions).
     */
    private double[] average() {
        final double cnt = sampleCount;
        double[] avg = new double[3];
        avg[0] = sums[0] / cnt;
        avg[1] = sums[1] / cnt;
        avg[2] = sums[2] / cnt;
        return avg;
    }

    /** Reset the accumulator count without clearing the sum array. */
    private void reset() {
        sampleCount = 0;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /** Initialise with default parameters. */
    public final void initDefaults() {
        configure(25, 40, 0.27);
    }

    /**
     * Configure the sampler and its internal motion-change detector.
     *
     * @param stepSize   first parameter forwarded to the detector.
     * @param prevWindow second parameter forwarded to the detector.
     * @param threshold  third parameter forwarded to the detector.
     */
    public final void configure(int stepSize, int prevWindow, double threshold) {
        final int flag = flowFlag;
        estimator = new MotionChangeDetector(stepSize, prevWindow, threshold);
        sums = new double[3];
        samplingPeriod = 40;
        sampleCount = 0;
        sums[0] = 0;
        sums[1] = 0;
        sums[2] = 0;
        startTime = 0;
        if (AbstractService.flowFlag != 0) {
            flowFlag = flag + 1;
        }
    }

    /**
     * Time window, in milliseconds, between consecutive averaged samples being
     * forwarded to the motion-change detector.
     */
    public int samplingPeriod;
    public long startTime;

    /**
     * Feed a new raw reading into the sampler.
     *
     * <p>The incoming values are summed over the configured sampling window.
     * Once the window has elapsed, the sum is averaged and forwarded to the
     * inner {@link MotionChangeDetector}. On the very first call the start
     * timestamp is set one period back and the first value is seeded into the
     * accumulator.
     *
     * @param x             first component
     * @param y             second component
     * @param z             third component
     * @param timestampMs   current time in milliseconds
     * @return the boolean result produced by the detector, or the last known
     *         result if no new detection was triggered.
     */
    public final boolean update(double x, double y, double z, long timestampMs) {
        final int flag = flowFlag;
        // First reading: open the window one period back and seed the accumulator.
        if (startTime == 0) {
            startTime = timestampMs - samplingPeriod;
            accumulate(new double[]{x, y, z});
        }
        final double elapsed = timestampMs - startTime;
        int windowMs = samplingPeriod;
        if (elapsed >= windowMs) {
            int steps = (int) (elapsed / windowMs);
            int i = 1;
            if (flag != 0) {
                AbstractService.flowFlag++;
                result = estimator.update(average());
                i++;
            }
            for (; ; i++) {
                if (i > steps) {
                    // Start a new window: reset accumulator and seed the current value.
                    reset();
                    accumulate(new double[]{x, y, z});
                    startTime += (long) (samplingPeriod * steps);
                    if (flag == 0) {
                        return getResult();
                    }
                } else {
                    // Average the accumulated sum and forward to the detector.
                    result = estimator.update(average());
                }
            }
        }

        accumulate(new double[]{x, y, z});

        return getResult();
    }

    /**
     * Returns the most recent boolean result produced by the detector, or
     * {@code false} if no window has been completed yet.
     */
    public final boolean getResult() {
        return result;
    }
}
