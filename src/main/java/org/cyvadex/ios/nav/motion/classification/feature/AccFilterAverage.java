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
 * Average Acceleration feature when filtered through a specified FIR filter
 */
public class AccFilterAverage implements Evaluator<FeatureKind, Data, Double> {
  /**
   * Keeps its history across evaluations, so each new magnitude extends the earlier filter state
   * rather than starting fresh.
   */
  public final FirFilter filter;
  public final RunningAverage average;
  public int lastSequence;
  public int sampleCount;
  public double filteredAverage;

  public AccFilterAverage (double[] filterCoefficients, int averageWindowSize) {
    this.filter = new FirFilter (filterCoefficients);
    this.average = new RunningAverage(averageWindowSize);
  }

  /**
   * Same once-per-sequenceNo guard as the unfiltered average; only newDataCount[0] counts.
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
      final RingQueue<? extends Data> data = (RingQueue<? extends Data>) dataList.get(0);
      final int dataSize = data.size();
      // Perform average evaluation on number of samples as specified by newDataCount while taking dataSize into
      // consideration
      int processCount = Math.min(sampleCount, dataSize);
      sampleCount = 0; // Reset new data count as the new samples included in processCount will be included in the
      // evaluation of average now

      // If processCount is larger than data capacity, only evaluate on the data capacity
      int startIndex = processCount - 1; // starting offset to begin evaluating
      // Samples must enter the filter one at a time in index order, e.g. size 10 and count 3 feed
      // 7, 8, 9, because each output depends on the values before it.
      for (; startIndex >= 0; --startIndex) {
        AccelerationData currentElement = (AccelerationData) data.at(dataSize -1 - startIndex);
        // Get the resultant and run the filter
        double val = Math.sqrt((currentElement.getX() * currentElement.getX()) + (currentElement.getY() * currentElement.getY()) + (currentElement.getZ() * currentElement.getZ()));
        filter.add(val);
        // Average the magnitude of the filter output
        average.add(Math.abs(filter.getValue()));
      }

      // Left unchanged when no samples are pending, so repeat calls within one sequence return the
      // same value.
      filteredAverage = average.getValue();
    }

    return filteredAverage;
  }
}
