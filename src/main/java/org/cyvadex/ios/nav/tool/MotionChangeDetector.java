/*
 * Decides from three-component readings whether motion has changed. Each component feeds its own
 * sample buffer. The sum of the three buffer means is smoothed by a running mean and compared with
 * the threshold.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

public class MotionChangeDetector extends SampleBuffers {
	public RunningMean window;
	public double threshold;

	public MotionChangeDetector(int numberIterations, int meanIllumination, double motionThreshold) {
		super(numberIterations, 0.0);
		boolean tracing = SampleBuffers.tracing;
		window = new RunningMean(meanIllumination);
		threshold = motionThreshold;
		if (AbstractService.instanceCount != 0) {
			SampleBuffers.tracing = !tracing;
		}
	}

	public final boolean update(double[] valueSet) {
		// Null input or input with fewer than three values is ignored and reports no change.
		if (valueSet != null && valueSet.length >= 3) {
			inputBuffer.addSample(valueSet[0]);
			historyBuffer.addSample(valueSet[1]);
			outputBuffer.addSample(valueSet[2]);
			// Until the buffers are filled, a change is reported.
			if (!outputBuffer.isFull()) {
				return true;
			}
			// Adding the three means and averaging that sum over the window gives a smoothed
			// level; a change is reported only when it rises above the threshold.
			double sum = inputBuffer.getMean() + historyBuffer.getMean() + outputBuffer.getMean();
			window.addSample(sum);
			if (window.getMean() > threshold) {
				return true;
			}
		}
		return false;
	}
}
