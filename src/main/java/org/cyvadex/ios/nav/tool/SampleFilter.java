/*
 * Feeds each sample's mean x, y and z through the detector, an AccelStepDetector, and keeps a hit
 * count that carries across calls. passing becomes 1 while at least minCount hits fall within
 * windowMillis of the window start, and 0 while fewer hits are counted. filter returns the value
 * left after the last sample, or -1 for a block with no samples. setWindow changes both the window
 * and the hit threshold.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.data.INSData;

/**
 * Counts detector hits over the samples of a data block and reports whether
 * at least the minimum number of hits fell within the time window.
 * 
 *
 */
public class SampleFilter {
	public SampleFilter(NavigationService owner) {
		this.owner = owner;
		this.windowMillis = 3200;
		this.minCount = 3;
		this.detector = new AccelStepDetector();
		this.detector.reset();
	}
	
	public int filter(INSData davAvailData, long timeStep) {
		StatsRecord[] stats = davAvailData.getStats();
		if (davAvailData.getSampleCount() == 0) {
			return -1;
		}
		long timeNew = davAvailData.getTimestamp();
		// Samples are spread evenly over timeStep, starting at the block timestamp. With timeStep
		// 1000 and 4 samples, each sample is 250 ms after the previous one.
		long timeIncrement = timeStep / (long)(davAvailData.getSampleCount());
		int i = 0;
		while (i < davAvailData.getSampleCount()) {
			boolean accepted = this.detector.accept(
					stats[i].getXMean(), 
					stats[i].getYMean(), 
					stats[i].getZMean(),
					timeNew);
			if (accepted) {
				NavigationService.getLogger(this.owner).info(logPrefix + this.sampleCount);
				// The window opens at the first hit after the count was zero.
				if (this.sampleCount == 0) {
					this.windowStart = timeNew;
				}
				this.sampleCount++;
			}
			if (this.sampleCount >= this.minCount) {
				if ((timeNew - this.windowStart) < this.windowMillis) {
					this.passing = 1;
				} else {
					// window expired: start counting again, keep the last result
					this.sampleCount = 0;
				}
			} else {
				this.passing = 0;
			}
			timeNew = timeNew + timeIncrement;
			i++;
		}
		return this.passing;
	}
	
	public void setWindow(long windowMillis, float stepSizeMillis) {
		this.windowMillis = windowMillis;
		// The threshold is how many steps fit in the window, truncated. A 3200 ms window with 800
		// ms steps gives 4, and with 1000 ms steps gives 3.
		this.minCount = (int)(windowMillis / stepSizeMillis);
	}
	
	public final LocatorSource detector;
	public final NavigationService owner;
	public long windowMillis;
	public int minCount;
	public long windowStart;
	public long sampleCount;
	public int passing;
	public static final String logPrefix;
	static {
		char[] data = "".toCharArray();
		
		for (int i = 0; i < data.length; i++) {
	        switch (i % 5) {
	
	            case 0:
	                data[i] = (char) (data[i] ^ (char) (0x3b));
	                break;
	            case 1:
	                data[i] = (char) (data[i] ^ (char) (0x60));
	                break;
	            case 2:
	                data[i] = (char) (data[i] ^ (char) (0x13));
	                break;
	            case 3:
	                data[i] = (char) (data[i] ^ (char) (0x53));
	                break;
	            default:
	                data[i] = (char) (data[i] ^ (char) (0x38));
	                break;
	        }
	    }
		logPrefix = new String(data).intern();
	}
}
