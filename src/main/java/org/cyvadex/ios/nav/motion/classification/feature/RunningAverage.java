package org.cyvadex.ios.nav.motion.classification.feature;

import org.cyvadex.ios.nav.tool.DoubleRingQueue;
import org.cyvadex.ios.nav.tool.WindowedStatistic;

/**
 * Running, circular-buffered Average.
 * Only the last n values are considered.
 */
public class RunningAverage implements WindowedStatistic {
	@Override
	public final double getValue() {
		return this.average;
	}

	/** running average value (of windowSize entries) */
	public double average=0d;
	/** windowSize most recent values to calculate the average over */
	public final DoubleRingQueue window;

	public RunningAverage() {
		this(10);
	}

	public RunningAverage(final int windowSize) {
		this.window=new DoubleRingQueue(windowSize);
	}

	@Override
	public final void add(final double value) {
		final int flag = AccVariance.checkFlag;
		this.window.add(value);
		double sum = 0d;
		int i = 0,n=this.window.size();
		if (flag != 0 || i<n) do {
			sum += this.window.at(i);
		} while (++i < n);
		if (n>0) {
			average=sum/(double)n;
		}
	}

	@Override
	public final void clear() {
		this.window.clear();
		this.average=0d;
	}
}
