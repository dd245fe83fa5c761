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
 * Counts consecutive samples that are below the specified acceleration limit.
 * Successful classification is achieved after the specified number of consecutive counts.
 */
public class SustainedMotionCounter implements Evaluator<FeatureKind, Data, Boolean> {
	
	/** recognized as happening, once this number is reached */
	public final int requiredCount;
	/** current number of consecutive samples below the limit */
	public int consecutiveCount;
	/** current number of considered data-points */
	public int sampleTotal;
	public final float minMagnitude;
	public int lastSequence;
	
	/**
	 * Create a SustainedMotionCounter.
	 * @param threshold at or above which the consecutive count is reset
	 * @param howMuch how many consecutive samples below the threshold are required
	 */
	public SustainedMotionCounter(final float threshold, final int howMuch) {
		this.minMagnitude=threshold;
		this.consecutiveCount=0;
		this.requiredCount=howMuch;
	}

	/**
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.Evaluator#evaluate(org.cyvadex.ios.common.Ranking, java.util.List)
	 */
	@Override
	public final Boolean evaluate(final Ranking<FeatureKind> result, final List<Collection<? extends Data>> window) {
		final int flag = AccVariance.checkFlag;
		if (this.sampleTotal > 0) {
			final RingQueue<? extends Data> queue = (RingQueue<? extends Data>) window.get(0);
			final int queueSize = queue.size();
			// if sampleTotal exceeds number of values in queue enforce limit
			if (this.sampleTotal>queueSize) {
				this.sampleTotal=queueSize;
			}
			AccelerationData draw;
			/** x, y, z acceleration value */
			float x, y, z;
			/** weight/absolute-value of the acceleration vector
			 * (without knowledge of an initial constant 'gravity') */
			float drawWeight;
			int i = this.sampleTotal - 1;
			this.sampleTotal = 0;
			if (flag != 0 || i >= 0) do {
				draw = (AccelerationData) queue.at(queueSize - 1 - i);
				x = draw.getX();
				y = draw.getY();
				z = draw.getZ();
				// get Euclidean metric (distance)
				drawWeight = (float) Math.sqrt(x * x + y * y + z * z);
				if (drawWeight >= this.minMagnitude) {
					// reset the consecutive length
					this.consecutiveCount=0;
					if (flag == 0) {
						continue;
					}
				}
				// accumulate consecutive length
				this.consecutiveCount++;
			} while (--i >= 0);
		}
		if (this.consecutiveCount >= this.requiredCount) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * @see org.cyvadex.ios.common.Evaluator#newDataAvailable(int, int[])
	 */
	@Override
	public final void newDataAvailable(final int sequence, final int[] lengths) {
		if (sequence!=this.lastSequence) {
			this.sampleTotal += lengths[0];
			this.lastSequence=sequence;
		}
	}

}
