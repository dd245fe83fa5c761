/*
 * Keeps a running sum of the valid positions in a sliding window. updateWindow adjusts the sum as
 * positions enter and leave, and interpolate divides it by the valid count. Periodically
 * interpolate calls rebuild, which recomputes the sum from the whole window array. The constructor
 * registers the sample limit with the configuration, and SampleLimitListener writes each new value
 * into sampleLimit.
 */
package org.cyvadex.ios.nav.pos;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.location.Site;

/**
* Averages the positions in its sliding window and
* presents the result in a Position3D.
*/
public class UnweightedPositionAverager implements Interpolator, PositionListener {

	public final static String[] strings = { s("".toCharArray()), s("".toCharArray()) };

	public Position3D accumulator = null;
	public int count = 0;

	/**
	 * While this is 0, the check 0 >= 0 passes on every interpolate call, so every call rebuilds.
	 */
	public int sampleLimit;
	public int sampleCounter = 0;
	public Site site = Site.defaultSite();
	public Logger logger = Logger.getLogger(UnweightedPositionAverager.class);

	public static void setSampleLimit(UnweightedPositionAverager f, int v) {
		f.sampleLimit = v;
	}

	public UnweightedPositionAverager() {
		accumulator = new Position3D(site);
		// the sample limit is taken from the configuration and follows its changes
		ConfigManager.store.putChecked(strings[1], strings[0], new SampleLimitListener(this));
	}

	@Override
	public Position3D interpolate(Position3D[] in, int offset) {
		Position3D out = new Position3D(site);
		// every sampleLimit calls the running sum is rebuilt from the whole window
		if (sampleCounter++ >= sampleLimit) {
			// rebuild ignores offset and sums the whole array.
			rebuild(in, offset);
			sampleCounter = 0;
		}
		// With no valid samples, the fresh Position3D is returned without a copy.
		if (count > 0) {
			// The accumulator takes the new output's timestamp before being copied into it.
			this.accumulator.timestamp = out.timestamp;
			out.copyFrom(this.accumulator);
			// For example, a summed x of 12 over 4 valid samples gives 3.
			out.x = out.x / count;
			out.y = out.y / count;
			out.z = out.z / count;
		}

		return out;
	}

	@Override
	public void updateWindow(Position3D added, Position3D removed) {
		// A null on either side skips the update, including the site change.
		if (added == null || removed == null) {
			return;
		}

		this.site = added.site;
		this.accumulator.site = this.site;

		// The same object entering and leaving changes nothing. Invalid positions are neither
		// added nor subtracted, so count tracks the valid positions as long as validity does not
		// change inside the window.
		if (added != removed) {
			if (added.valid) {
				accumulator.x += added.x;
				accumulator.y += added.y;
				accumulator.z += added.z;
				count++;
			}
			if (removed.valid) {
				accumulator.x -= removed.x;
				accumulator.y -= removed.y;
				accumulator.z -= removed.z;
				count--;
			}
		}

	}

	@Override
	public void rebuild(Position3D[] in, int offset) {

		// A null array element throws NullPointerException. The accumulator's site ends as the
		// last element's site, and valid is set even when count is 0.
		accumulator = new Position3D(site);
		count = 0;
		accumulator.reset();

		int i = 0;
		Position3D p;

		while (i < in.length) {
			p = in[i];
			accumulator.site = p.site;
			if (p.valid) {
				accumulator.x += p.x;
				accumulator.y += p.y;
				accumulator.z += p.z;
				count++;
			}
			i++;
		}

		accumulator.valid = true;

		return;

	}

	/**
	 * Decodes by XOR in place with a key cycling by index modulo 5.
	 */
	static String s(char[] s) {
		int i = 0;
		int q;
		char c;

		while (s.length > i) {
			q = i % 5;
			c = s[i];
			s[i] = (char) (c ^ (q == 0 ? 52 : (q == 1 ? 100 : (q == 2 ? 71 : (q == 3 ? 10 : 22)))));
			i++;
		}

		return new String(s).intern();
	}

}
