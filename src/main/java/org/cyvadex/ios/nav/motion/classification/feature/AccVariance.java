package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;
import org.cyvadex.ios.nav.tool.RingQueue;

/**
 * Variance of Acceleration feature, Vi
 * New data points of each axis are inserted into a running variance evaluator which keeps track of the evaluated
 * variance; the feature is the sum of the three axis variances.
 */
public class AccVariance implements Evaluator<FeatureKind, Data, Double> {
  public static int checkFlag;
  /**
   * Kept per axis because the variance of a vector sample is the sum of its component variances.
   */
  public final RunningVariance[] axisVariances = new RunningVariance[3]; // Independent evaluators for x,y,z axis
  public int lastSequence;
  public int sampleCount; // New samples available since last evaluation
  public double variance;

  /**
   * Create a variance evaluator
   * @param varianceWindowSize how many samples of acceleration data points to include in variance evaluation
   */
  public AccVariance(int varianceWindowSize) {
    for (int i = 0; i < axisVariances.length; ++i) {
      axisVariances[i] = new RunningVariance(varianceWindowSize);
    }
  }

  /**
   * Counts each sequenceNo once, from newDataCount[0] only, so cached instances shared by several
   * triggers are not credited twice.
   */
  @Override
  public final void newDataAvailable(int sequenceNo, int[] newDataCount) {
    // Check if new data is available for new window start
    if (sequenceNo != lastSequence) {
      sampleCount += newDataCount[0];
      lastSequence = sequenceNo;
    }
  }

  @Override
  public final Double evaluate(Ranking<FeatureKind> rank, List<Collection<? extends Data>> dataList) {
    // Only process if more samples are available since last evaluation
    if (sampleCount > 0) {
      // Index 0 must hold AccelerationData.
      final RingQueue<? extends Data> data = (RingQueue<? extends Data>) dataList.get(0);
      final int dataSize = data.size();
      // Perform variance evaluation on number of samples as specified by newDataCount while taking dataSize into
      // consideration
      int processCount = Math.min(sampleCount, dataSize);
      sampleCount = 0; // Reset new data count as the new samples included in processCount will be included in the
      // evaluation of variance now

      // If processCount is larger than data capacity, only evaluate on the data capacity
      int startIndex = processCount - 1; // starting offset to begin evaluating
      // Feeds the newest processCount slots in index order, e.g. size 10 and count 3 read 7, 8, 9;
      // the min above keeps every index within the ring.
      for (; startIndex >= 0; --startIndex) {
        AccelerationData currentElement = (AccelerationData) data.at(dataSize -1 - startIndex);
        axisVariances[0].add(currentElement.getX());
        axisVariances[1].add(currentElement.getY());
        axisVariances[2].add(currentElement.getZ());
      }

      // Example: axis values 0.2, 0.5 and 1.1 give 1.8.
      variance = axisVariances[0].getValue() + axisVariances[1].getValue() + axisVariances[2].getValue();
    }

    return variance;
  }
}
