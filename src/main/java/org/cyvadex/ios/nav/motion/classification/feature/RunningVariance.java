package org.cyvadex.ios.nav.motion.classification.feature;

import org.cyvadex.ios.nav.tool.DoubleRingQueue;
import org.cyvadex.ios.nav.tool.WindowedStatistic;

/**
 * Running, circular-buffered Variance.
 * Only the last n values are considered.
 */
public class RunningVariance implements WindowedStatistic {
	@Override
	public final double getValue() {
		return this.variance;
	}

	/** running variance value (of windowSize entries) */
	public double variance=0f;
	/** windowSize most recent values to calculate the variance over */
	public final DoubleRingQueue window;

	public RunningVariance() {
		this(10);
	}

	public RunningVariance(final int windowSize) {
		this.window=new DoubleRingQueue(windowSize);
	}

	@Override
	public final void add(final double value) {
		final int flag = AccVariance.checkFlag;
		this.window.add(value);
		double sumSquares = 0d;
		double sum = sumSquares;
		int i = 0,n=this.window.size();
		if (flag != 0 || i<n) do {
			double draw = this.window.at(i);
			sumSquares += (draw * draw);
			sum += draw;
		} while (++i < n);
		if (n>1) {
			variance=(((double)n*sumSquares)-(sum*sum))/(double)(n*(n-1));
		}
	}

	@Override
	public final void clear() {
		this.window.clear();
		this.variance=0f;
	}
}
