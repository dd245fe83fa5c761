package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.EvaluatorFactory;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.data.MFSData;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;
import org.cyvadex.ios.nav.tool.RingQueue;

/**
 * Returns true if the line trigger conditions are true, if the gyroscope stays at or above a threshold over a
 * specified window and if the MFS magnitude does not exceed a specified value within that window
 */
public class GyroMfsGate implements Evaluator<FeatureKind, Data, Boolean> {
  /**
   * Taken from the same cache as in AccLineTrigger, so with equal window sizes these may be the
   * same instances.
   */
  public final Evaluator<FeatureKind, Data, Double> variance;
  public final Evaluator<FeatureKind, Data, Double> average;

  public double mfsLimit;
  public double gyroLimit;
  public double slope;
  public double intercept;
  public double averageLimit;
  /**
   * Number of newest samples checked for both the gyroscope and the MFS.
   */
  public final int windowSize;

  public GyroMfsGate(int averageWindowSize, double[] xCurrent, double[] xMain, double[] xLimits, int windowSize) {
    this.windowSize = windowSize;
    slope = 0;
    // xLimits order: variance limit, gyroscope limit, MFS limit; all stay 0 if fewer than three
    // values are given.
    if (xLimits != null && xLimits.length > 2) {
      averageLimit = xLimits[0];
      gyroLimit = xLimits[1];
      mfsLimit = xLimits[2];
    }
    if (xCurrent != null && xCurrent.length > 1 && xMain != null && xMain.length > 1) {
      // Same two-point line as in AccLineTrigger, with variance on the x axis.
      slope = (xMain[0] - xMain[1]) / (xCurrent[0] - xCurrent[1]);
      // Get the y-intercept, b which is y - m * x
      intercept = xMain[0] - (slope * xCurrent[0]);
    }

    // Use caching
    this.variance = EvaluatorFactory.getOrCreate(AccVariance.class, averageWindowSize);
    this.average = EvaluatorFactory.getOrCreate(AccAverage.class, averageWindowSize);
  }
  /**
   * Returns true if the window is full and the gyroscope does not fall below the specified gyroscope limit at any
   * point within the window
   * @param data gyroscope samples
   * @return whether the gyroscope condition holds
   */
  private boolean isGyroTrendValid(RingQueue<GyroData> data) {
    // Window is not even full yet
    if (!data.isFull()) {
      return false;
    }

    // Find the index to start from
    final int dataSize = data.size();
    // Clamped to the ring size; the loop does not stop early, so any sample below the limit makes
    // the result false.
    int startIndex = Math.min(windowSize, dataSize) - 1;
    boolean aboveLimit = true;

    for (; startIndex >= 0; --startIndex) {
      // If gyro at current index has gone below gyro limit at any point, the window condition is invalid
      double gyroVal = (data.at(dataSize - 1 - startIndex)).getY();
      // Only the Y axis is compared; a value equal to the limit still passes.
      if (gyroVal < gyroLimit) {
        aboveLimit = false;
      }
    }
    return aboveLimit;
  }

  /**
   * Returns true if the MFS magnitude does not exceed a specified value within a specified window
   */
  private boolean isMfsBelowLimit(RingQueue<MFSData> data) {
    // Unlike the gyroscope check there is no full-window requirement, and an empty ring returns
    // true.
    final int dataSize = data.size();
    int startIndex = Math.min(windowSize, dataSize) - 1;
    for (; startIndex >= 0; --startIndex) {
      MFSData sample = data.at(dataSize - 1 - startIndex);
      double x = sample.getX();
      double y = sample.getY();
      double z = sample.getZ();
      // e.g. (30, 40, 0) gives 50, which fails only if mfsLimit is below 50.
      double currMFS = Math.sqrt(x * x + y * y + z * z);
      // If MFS magnitude has exceeded threshold, window condition is invalid
      if (currMFS  > mfsLimit) {
        return false;
      }
    }

    // No invalid MFS found, window condition is valid
    return true;
  }

  @Override
  public final void newDataAvailable(int sequenceNo, int[] newDataCount) {
    // No sequence guard is needed here; each delegate counts every sequenceNo once.
    variance.newDataAvailable(sequenceNo, newDataCount);
    average.newDataAvailable(sequenceNo, newDataCount);
  }

  @Override
  public final Boolean evaluate(Ranking<FeatureKind> rank, List<Collection<? extends Data>> dataList) {
    double variance = this.variance.evaluate(rank, dataList);
    double average = this.average.evaluate(rank, dataList);

    // Check the line trigger first, then the gyroscope and MFS gates
    double lineTrigger = (slope * variance) + intercept;
    // xLimits[0] is compared against the variance, not the average.
    boolean isTriggered = average < lineTrigger && variance < averageLimit;
    if (isTriggered) {
      // Index 1 must be a GyroData ring and index 2 an MFSData ring; they are read only when the
      // line condition holds, and && skips the MFS scan if the gyroscope check fails.
      final RingQueue<GyroData> gyroData = (RingQueue<GyroData>) dataList.get(1);
      final RingQueue<MFSData> mfsData = (RingQueue<MFSData>) dataList.get(2);
      return (isGyroTrendValid(gyroData) && isMfsBelowLimit(mfsData));
    } else {
      return false;
    }
  }
}
