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
 * Average Acceleration feature, Ai
 */
public class AccAverage implements Evaluator<FeatureKind, Data, Double> {
  /**
   * Receives one magnitude per sample; the feature value is whatever it reports after each batch.
   */
  public final RunningAverage accumulator;
  public int sampleCount;
  public int lastSequence;
  public double average;

  public AccAverage(int averageWindowSize) {
    this.accumulator = new RunningAverage(averageWindowSize);
  }

  /**
   * The sequence check counts repeated notifications for the same sequenceNo only once, so an
   * instance shared by several composite evaluators is not credited twice. Only newDataCount[0] is
   * counted.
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
      // Index 0 must hold a RingQueue of AccelerationData.
      final RingQueue<? extends Data> data = (RingQueue<? extends Data>) dataList.get(0);
      final int dataSize = data.size();
      // Perform average evaluation on number of samples as specified by newDataCount while taking dataSize into
      // consideration
      int processCount = Math.min(sampleCount, dataSize);
      sampleCount = 0; // Reset new data count as the new samples included in processCount will be included in the
      // evaluation of average now

      // If processCount is larger than data capacity, only evaluate on the data capacity
      int startIndex = processCount - 1; // starting offset to begin evaluating
      // Visits the newest processCount slots in index order, e.g. size 10 and count 3 read 7, 8,
      // 9.
      for (; startIndex >= 0; --startIndex) {
        AccelerationData currentElement = (AccelerationData) data.at(dataSize -1 - startIndex);
        // Vector magnitude, e.g. (3, 4, 12) gives 13.
        double val = Math.sqrt((currentElement.getX() * currentElement.getX()) + (currentElement.getY() * currentElement.getY()) + (currentElement.getZ() * currentElement.getZ()));
        accumulator.add(val);
      }

      average = accumulator.getValue();
    }

    return average;
  }
}
