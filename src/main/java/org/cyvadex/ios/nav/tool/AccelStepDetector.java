/*
 * Detects step or vibration peaks from 3-axis accelerometer samples passed one at a time to
 * accept. Each sample's vector length minus standard gravity is buffered while it stays positive,
 * and the first sample at or below gravity closes the window. A closed window counts as a peak
 * when it is long enough and both its maximum and mean pass the thresholds; its samples then
 * become the array returned by getLocators. The constructor registers the five tuning fields with
 * ConfigManager, and DetectorConfigListener writes changes back through the static setters and
 * then calls reset.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;

import android.hardware.SensorManager;

import org.cyvadex.ios.nav.ref.locator.TimedVector;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * Detect steps or vibration peaks in 3-dimensional accelerometer data by a threshold method and output {@link TimedVector}.
 */
public class AccelStepDetector implements LocatorSource {

	/**
	 * Filled by the static block, where each character is XORed with a key that repeats every five
	 * positions and the result is interned.
	 */
	public static final String[] CONFIG_KEYS;

	// Decode the configuration keys
	static {
		final String[] encoded = { "", "", "", "", "" };
		final String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int mod = i % 5;
				chars[i] = (char) (chars[i] ^ (mod == 0 ? 3 : mod == 1 ? 54 : mod == 2 ? 58 : mod == 3 ? 118 : 71));
			}
			decoded[n] = new String(chars).intern();
		}
		CONFIG_KEYS = decoded;
	}

/**
 * Window lengths are windowScale times a ratio divided by 1.5. With the defaults the cap is
 * 10*3/1.5 = 20 and the minimum is 10*0.2/1.5 ≈ 1.33, so a window needs at least 2 samples.
 */
public float windowScale = 10f;

// Time delta evaluation limits
public float minWindowRatio = 0.2f;
public float maxWindowRatio = 3f;

// Peak and mean thresholds
public float peakThreshold = 0.3f;
public float meanThreshold = 0.2f;

// Ring buffer containing acceleration length values > 0
public ArrayDeque<Double> accelWindow =
	new ArrayDeque<Double>();

// Associated samples
public ArrayDeque<TimedVector> sampleWindow =
	new ArrayDeque<TimedVector>();

public int peakCount;	
public TimedVector[] peaks = new TimedVector[0];

	/**
	 * Registers the configurable parameters.
	 *
	 */
	public AccelStepDetector() {
		DetectorConfigListener listener =
			new DetectorConfigListener(this);
		ConfigManager.store.putChecked
			(CONFIG_KEYS[0],
			 Float.toString(this.windowScale), listener);
		ConfigManager.store.putChecked
			(CONFIG_KEYS[3],
			 Float.toString(this.maxWindowRatio), listener);
		ConfigManager.store.putChecked
			(CONFIG_KEYS[1],
			 Float.toString(this.minWindowRatio), listener);
		ConfigManager.store.putChecked
			(CONFIG_KEYS[4],
			 Float.toString(this.peakThreshold), listener);
		ConfigManager.store.putChecked
			(CONFIG_KEYS[2],
			 Float.toString(this.meanThreshold), listener);
	}

	public static void setWindowScale(AccelStepDetector detector, float value) {
		detector.windowScale = value;
	}

	public static void setMaxWindowRatio(AccelStepDetector detector, float value) {
		detector.maxWindowRatio = value;
	}

	public static void setMinWindowRatio(AccelStepDetector detector, float value) {
		detector.minWindowRatio = value;
	}

	public static void setPeakThreshold(AccelStepDetector detector, float value) {
		detector.peakThreshold = value;
	}

	public static void setMeanThreshold(AccelStepDetector detector, float value) {
		detector.meanThreshold = value;
	}


	/* (non-Javadoc)
	 * @see org.cyvadex.ios.nav.tool.DataSink#accept(double, double, double, long)
	 */
	@Override
	public final boolean accept (double x, double y, double z, long time) {
		boolean result = false;
		TimedVector wrapped = new TimedVector(x,y,z,time);
		// subtract standard gravity
		double invNormal = wrapped.length() - SensorManager.GRAVITY_EARTH;
		if (invNormal > 0) {
			// The size is checked before adding, so the window holds at most cap+1 samples: at 20
			// (the default cap) it grows to 21, and at 21 the oldest sample is dropped first. Both
			// deques are trimmed together so their entries stay paired.
			if (accelWindow.size() > (windowScale*maxWindowRatio/1.5f)) {
				accelWindow.remove();
				sampleWindow.remove();
			}
			accelWindow.add(invNormal);
			sampleWindow.add(wrapped);
		}
		// else bottom of a peak - check if peak's gone ... 
		else if (accelWindow.size() >= (windowScale*minWindowRatio/1.5f)) {
			// The peak test uses the maximum and the arithmetic mean of the gravity-excess values.
			// For example, values 0.4 and 0.1 give a max of 0.4 ≥ 0.3 and a mean of 0.25 ≥ 0.2, so
			// the window counts as a peak.
			double max = Collections.max(accelWindow).doubleValue();
			Iterator<Double> iter = accelWindow.iterator();
			double sum = (iter.hasNext() ? iter.next().doubleValue() : 0);
			while (iter.hasNext())
				sum = sum + iter.next().doubleValue();
			sum = sum / accelWindow.size();
			if (max >= peakThreshold && sum >= meanThreshold) {
				result = true;
				peakCount ++;
				// peaks is replaced only when a peak is detected, so getLocators keeps returning
				// the last detected window until the next one.
				peaks = sampleWindow.toArray
					(new TimedVector[sampleWindow.size()]);
			}
			
			// The window is cleared whether or not it passed, so each sample at or below gravity
			// starts a fresh window.
			accelWindow.clear();
			sampleWindow.clear();

		} else { // discard too short windows
			accelWindow.clear();
			sampleWindow.clear();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.cyvadex.ios.nav.tool.DataSink#getLocators()
	 */
	@Override
	public final TimedVector[] getLocators () {
		return peaks;
	}

	/* (non-Javadoc)
	 * @see org.cyvadex.ios.nav.tool.DataSink#reset()
	 */
	@Override
	public final void reset () {
		// peaks is left untouched, so getLocators still returns the last detected window after a
		// reset.
		peakCount = 0;
		accelWindow.clear();
		sampleWindow.clear();
	}

}
