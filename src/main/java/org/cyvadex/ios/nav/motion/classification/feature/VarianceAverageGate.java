package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.Collection;
import java.util.List;

import org.cyvadex.ios.common.Evaluator;
import org.cyvadex.ios.common.EvaluatorFactory;
import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.common.ResultListener;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;

/**
 * Special feature for roughly segregate motion-detection from motion-magnitude-detection.
 * Based on the features "variance" and "average".
 */
public class VarianceAverageGate implements Evaluator<FeatureKind, Data, Boolean>, ResultListener<FeatureKind> {
	public final Evaluator<FeatureKind, Data, Double> varianceFeature;
	public final Evaluator<FeatureKind, Data, Double> averageFeature;
	/** set once a result of kind H has been received */
	public boolean active=false;
	public final int maxHits;
	/** current number of hits */
	public int hits;
	public double slope = 0;
	public double intercept;
	public double minVariance;
	public double maxVariance;
	
	/**
	 * Create a VarianceAverageGate.
	 * @param dimensionNumber index of dimension (0=x, 1=y, 2=z)
	 * @param XVals 2 line X values
	 * @param YVals 2 line Y values
	 * @param varianceBandLimits defines the variance band
	 * @param hitsTheresold how many time in a row the detection must hit the range seen as motion
	 */
	public VarianceAverageGate(final int dimensionNumber, final double[] XVals,final double[] YVals, final double[] varianceBandLimits, final int hitsTheresold) {
		final int flag = AccVariance.checkFlag;
		// store variance band and line
		maxHits=hitsTheresold;
		if (null!=varianceBandLimits && varianceBandLimits.length>1) {
			minVariance=varianceBandLimits[0];
			maxVariance=varianceBandLimits[1];
		}
		if (null != XVals && XVals.length > 1 && null != YVals && YVals.length > 1) {
			slope = (YVals[0] - YVals[1]) / (XVals[0] - XVals[1]);
			intercept = YVals[0] - (slope * XVals[0]);
		}
		// get features
		this.varianceFeature = EvaluatorFactory.getOrCreate(AccVariance.class, dimensionNumber);
		this.averageFeature = EvaluatorFactory.getOrCreate(AccAverage.class, dimensionNumber);
		// advance the shared flag while the service flag is set
		if (AbstractService.controlFlag != 0) {
			AccVariance.checkFlag = flag + 1;
		}
	}

	private boolean isTriggered(final Ranking<FeatureKind> ranking, final List<Collection<? extends Data>> data) {
		final double currentVariance = this.varianceFeature.evaluate(ranking, data);
		final double currentAverage = this.averageFeature.evaluate(ranking, data);
		final double currentLimit = (slope * currentVariance) + intercept;
		final boolean aboveLine = currentAverage >= currentLimit;
		final boolean inBand = currentAverage < currentLimit && currentVariance < this.maxVariance && currentVariance >= this.minVariance;
		final boolean belowBand = currentAverage < currentLimit && currentVariance >= this.maxVariance;
		return belowBand || inBand || aboveLine;
	}

	/**
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.ResultListener#onResult(org.cyvadex.ios.common.Ranking)
	 */
	@Override
	public final void onResult(final Ranking<FeatureKind> result) {
		// activate on a result of kind H
		if (null != result && result.getBest()==FeatureKind.kindH) {
			this.active=true;
		}
	}

	/**
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.Evaluator#evaluate(org.cyvadex.ios.common.Ranking, java.util.List)
	 */
	@Override
	public final Boolean evaluate(final Ranking<FeatureKind> ranking, final List<Collection<? extends Data>> data) {
		if (!this.active) {
			return false;
		}
		if (this.isTriggered(ranking, data)) {
			if (this.hits<this.maxHits) {
			this.hits++;
			return true;
			}
			// Turned off and reset
			this.active=false;
			this.hits=0;
		}
		return false;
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
