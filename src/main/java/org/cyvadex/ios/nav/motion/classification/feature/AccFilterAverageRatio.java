/*
 * Divides the filtered-magnitude average from one FIR kernel by the one from a second kernel over
 * the same acceleration window, so the feature shows how strong one band is next to the other.
 * Both halves are AccFilterAverage instances from the factory. Each sample notification goes to
 * both halves, and each evaluation takes a new value from each half before dividing.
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
 * Ratio of filtered average by two different coefficients
 */
public class AccFilterAverageRatio implements Evaluator<FeatureKind, Data, Double> {
  public final Evaluator<FeatureKind, Data, Double> numerator;
  public final Evaluator<FeatureKind, Data, Double> denominator;

  public AccFilterAverageRatio(double[] numeratorCoefficients, double[] denominatorCoefficients,
                               int averageWindowSize) {
    // Use caching
    this.numerator = EvaluatorFactory.getOrCreate(AccFilterAverage.class, numeratorCoefficients, averageWindowSize);
    this.denominator = EvaluatorFactory.getOrCreate(AccFilterAverage.class, denominatorCoefficients, averageWindowSize);
  }

  @Override
  public final Double evaluate(Ranking<FeatureKind> rank, List<Collection<? extends Data>> dataList) {
    // This is plain double division. Before either half has seen samples both hold 0.0, so the
    // result is NaN, and a zero denominator on its own gives an infinity.
    return (numerator.evaluate(rank, dataList) / denominator.evaluate(rank, dataList));
  }

  @Override
  public final void newDataAvailable(int sequenceNo, int[] newDataCount) {
    numerator.newDataAvailable(sequenceNo, newDataCount);
    denominator.newDataAvailable(sequenceNo, newDataCount);
  }
}
