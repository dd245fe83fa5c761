package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.EvaluatorFactory;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;

/**
 * Special feature for roughly segregate motion-detection from motion-magnitude-detection.
 * Based on the two features "variance" and "average".
 */
public class VarianceInBandBelowLine implements Evaluator<FeatureKind, Data, Boolean> {
	public final Evaluator<FeatureKind, Data, Double> varianceFeature;
	public final Evaluator<FeatureKind, Data, Double> averageFeature;
	public double lowerBound;
	public double upperBound;
	public double intercept;
	public double slope = 0;
	
	/**
	 * Create a VarianceInBandBelowLine.
	 * @param dimensionNumber index of dimension (0=x, 1=y, 2=z)
	 * @param XVals 2 line X values
	 * @param YVals 2 line Y values
	 * @param varianceBand defines the variance band
	 */
	public VarianceInBandBelowLine(final int dimensionNumber, final double[] XVals,final double[] YVals, final double[] varianceBand) {
		// store variance band and line
		if (null!=varianceBand && varianceBand.length>1) {
			this.lowerBound=varianceBand[0];
			this.upperBound=varianceBand[1];
		}
		if (null != XVals && XVals.length > 1 && null != YVals && YVals.length > 1) {
			this.slope = (YVals[0] - YVals[1]) / (XVals[0] - XVals[1]);
			this.intercept = YVals[0] - (this.slope * XVals[0]);
		}
		// get interesting values
		this.varianceFeature = EvaluatorFactory.getOrCreate(AccVariance.class, dimensionNumber);
		this.averageFeature = EvaluatorFactory.getOrCreate(AccAverage.class, dimensionNumber);
	}

	/**
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.Evaluator#evaluate(org.cyvadex.ios.common.Ranking, java.util.List)
	 */
	@Override
	public final Boolean evaluate(final Ranking<FeatureKind> ranking, final List<Collection<? extends Data>> data) {
		final double currentVariance = this.varianceFeature.evaluate(ranking, data);
		final double currentAverage = this.averageFeature.evaluate(ranking, data);
		final double currentLimit = (this.slope * currentVariance) + this.intercept;
		final boolean belowLine = currentAverage < currentLimit;
		final boolean inBand = (belowLine && (currentVariance < this.upperBound) && (currentVariance >= this.lowerBound));
		return belowLine && inBand;
	}

	/**
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.Evaluator#newDataAvailable(int, int[])
	 */
	@Override
	public final void newDataAvailable(final int sequence, final int[] lengths) {
		this.varianceFeature.newDataAvailable(sequence, lengths);
		this.averageFeature.newDataAvailable(sequence, lengths);
	}

}
