package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.EvaluatorFactory;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;

/**
 * Special feature to roughly segregate motion-detection from motion-magnitude-detection.
 * Based on the two features "variance" and "average".
 */
public class AverageAboveLine implements Evaluator<FeatureKind, Data, Boolean> {
	public final Evaluator<FeatureKind, Data, Double> varianceFeature;
	public final Evaluator<FeatureKind, Data, Double> averageFeature;
	public double intercept;

	public double slope = 0;
	
	/**
	 * 
	 * Create a AverageAboveLine.
	 * @param dimension
	 *            index of dimension
	 * @param X
	 *            2 line X values
	 * @param Y
	 *            2 line Y values
	 */
	public AverageAboveLine(final int dimension, final double[] X, final double[] Y) {

		// store the line
		if (null != X && X.length > 1 && null != Y && Y.length > 1) {
			this.slope = (Y[0] - Y[1]) / (X[0] - X[1]); 
			this.intercept = Y[0] - (this.slope * X[0]);
		}
		
		// get interesting values
		this.varianceFeature = EvaluatorFactory.getOrCreate(AccVariance.class, dimension);
		this.averageFeature = EvaluatorFactory.getOrCreate(AccAverage.class, dimension);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.cyvadex.ios.common.Evaluator#evaluate(org.cyvadex.ios.common.Ranking,
	 *      java.util.List)
	 */
	@Override
	public final Boolean evaluate(final Ranking<FeatureKind> ranking, final List<Collection<? extends Data>> data) {

		final double currentVariance = this.varianceFeature.evaluate(ranking, data);
		final double currentAverage = this.averageFeature.evaluate(ranking, data);

		final double currentLimit = (this.slope * currentVariance) + this.intercept;
		
		return currentAverage >= currentLimit;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.cyvadex.ios.common.Evaluator#newDataAvailable(int, int[])
	 */
	@Override
	public final void newDataAvailable(final int sequence, final int[] lengths) {
		this.varianceFeature.newDataAvailable(sequence, lengths);
		this.averageFeature.newDataAvailable(sequence, lengths);
	}

}
