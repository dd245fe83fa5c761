/*
 * Turns three acceleration features into a debounced boolean. The magnitude average must lie below
 * a straight line drawn against the variance, the variance must lie strictly inside a band, and
 * the filter ratio must be under a limit. Sample notifications go to all three child evaluators,
 * and consecutiveCount carries the run of triggered evaluations from one call to the next.
 */
package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.EvaluatorFactory;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;

/**
 * Triggers when the average acceleration lies below a line over the variance, the variance lies within limits and
 * the filter ratio is below its limit for a required number of consecutive evaluations
 */
public class AccLineTrigger implements Evaluator<FeatureKind, Data, Boolean> {
  public final Evaluator<FeatureKind, Data, Double> variance;
  public final Evaluator<FeatureKind, Data, Double> average;
  public final Evaluator<FeatureKind, Data, Double> filterRatio;
  public final int requiredCount;

  public double slope;
  public double intercept;
  public double lowerBound;
  public double upperBound;
  public double filterLimit;
  public int consecutiveCount = 1;

  public AccLineTrigger(int averageWindowSize, double[] xCurrent, double[] xMain, double[] xLimits,
                        int requiredCount, double[] numeratorCoefficients, double[] denominatorCoefficients) {
    this.requiredCount = requiredCount;

    slope = 0;
    // With fewer than three limits the bounds stay 0, and no variance is both above and below 0,
    // so the trigger cannot fire.
    if (xLimits != null && xLimits.length > 2) {
      lowerBound = xLimits[0];
      upperBound = xLimits[1];
      filterLimit = xLimits[2];
    }
    // The line passes through (xCurrent[0], xMain[0]) and (xCurrent[1], xMain[1]), with variance
    // on the x axis and average on the y axis. For the points (1, 2) and (3, 6) the slope is 2 and
    // the intercept is 0. Without both pairs the slope and intercept stay 0.
    if (xCurrent != null && xCurrent.length > 1 && xMain != null && xMain.length > 1) {
      slope = (xMain[0] - xMain[1]) / (xCurrent[0] - xCurrent[1]);
      // Get the y-intercept, b which is y - m * x
      intercept = xMain[0] - (slope * xCurrent[0]);
    }

    // Use caching
    this.variance = EvaluatorFactory.getOrCreate(AccVariance.class, averageWindowSize);
    this.average = EvaluatorFactory.getOrCreate(AccAverage.class, averageWindowSize);
    // Coefficients can be given directly as a kernel or as filter parameters
    this.filterRatio = EvaluatorFactory.getOrCreate(AccFilterAverageRatio.class,
        WindowKernels.kernelFor(numeratorCoefficients),
        WindowKernels.kernelFor(denominatorCoefficients),
        averageWindowSize);
  }

  @Override
  public final Boolean evaluate(Ranking<FeatureKind> rank, List<Collection<? extends Data>> dataList) {
    double variance = this.variance.evaluate(rank, dataList);
    double filterRatio = this.filterRatio.evaluate(rank, dataList);
    double average = this.average.evaluate(rank, dataList);

    double lineTrigger = (slope * variance) + intercept;
    boolean isTriggered = average < lineTrigger && variance > lowerBound && variance < upperBound
        && filterRatio < filterLimit;

    // The count starts at 1 and the first triggered call already counts, so with requiredCount 3
    // the calls return false, false, true. The result then stays true while triggering goes on,
    // and any miss resets the run.
    if (isTriggered) {
      if (consecutiveCount < requiredCount) {
        ++consecutiveCount;
        return false;
      } else {
        return true;
      }
    } else {
      consecutiveCount = 1;
      return false;
    }
  }

  @Override
  public final void newDataAvailable(int sequenceNo, int[] newDataCount) {
    variance.newDataAvailable(sequenceNo, newDataCount);
    average.newDataAvailable(sequenceNo, newDataCount);
    filterRatio.newDataAvailable(sequenceNo, newDataCount);
  }
}
