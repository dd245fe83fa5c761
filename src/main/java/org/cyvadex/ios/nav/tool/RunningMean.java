package org.cyvadex.ios.nav.tool;

/**
 * Calculates running mean sum over last n samples ...
 *
 */

public class RunningMean {
	
	// Buffer
	public RingBuffer<Double> window;
	
	// running sums 
	public double runningMean;
	public boolean primed;

	
/**
 * Creates with size
 *
 */
public RunningMean (int size) {
	window = new RingBuffer<Double>(size);
	runningMean = 0D;
	primed = false;
}


public final double getMean() {
	return runningMean;
}

public final void addSample (double sample) {
	// Calculate removing old sample contribution
	double old = 0D;
	if (window.size() == window.getCapacity()) {
		old = window.poll().doubleValue();
		primed = true; // buffer is full from now on
	}
	// Calculate adding new sample contributions
	window.offer(Double.valueOf(sample));
	runningMean +=(sample/window.getCapacity());
	// Subtract discarded sample
	if (primed)
		runningMean -=(old/window.getCapacity());
}

}
