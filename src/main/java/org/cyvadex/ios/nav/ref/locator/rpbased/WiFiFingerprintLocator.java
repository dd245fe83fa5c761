/*
 * Scores every reference point against one WiFi measurement and returns the candidates sorted.
 * scoreAgainst merges the measured and recorded MAC lists into per-access-point pairs of signal
 * values, and distance reduces the first maxApCount of those pairs to one number using the
 * configured exponent. scoreAll runs this for each point, sorts the results, logs them, and is
 * what selectCandidates returns. accept then compares a candidate's score with threshold. The
 * constructor registers three settings and reads minCommonMacs once; exponent, maxApCount and
 * threshold change only through the static setters.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Candidate selector that scores each reference point by the distance
 * between the measured and the recorded signal strengths per access point,
 * using a configurable exponent. Access points seen on only one side are
 * filled in with a default signal or an estimate from the recorded value.
 * 
 */
public class WiFiFingerprintLocator implements CandidateSelector {
	
	public int minCommonMacs;
	/**
	 * Runs when each instance is created, before the constructor body, and takes the minimum
	 * signal of the WiFiDevice found in DeviceRegistry under strings[3]. Class initialization has
	 * already filled strings by then.
	 */
	public float defaultSignal = ((WiFiDevice) DeviceRegistry.findByKey(
			WiFiFingerprintLocator.strings[3], 0)).getMinSignal();
	public float exponent;
	
	public static final String[] strings;
	static {
		// Fills the seven slots one per pass of the loop: the switch on n stores each decoded
		// value and advances n, and the pass with n equal to 5 stores the last one and leaves the
		// loop.
		String[] tmp = new String[7];
		int n = -1;
		String s = "";
		while (true) {
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; ++i) {
				char c = chars[i];
				int r = i % 5;
				chars[i] = (char) (c ^ (r == 0 ? 33 : r == 1 ? 102 : r == 2 ? 7 : r == 3 ? 26 : 96));
			}
			String decoded = new String(chars).intern();
			switch (n) {
				default: {
					s = "";
					n = 0;
					tmp[0] = decoded;
					continue;
				}
				case 0: {
					s = "";
					n = 1;
					tmp[1] = decoded;
					continue;
				}
				case 1: {
					s = "";
					n = 2;
					tmp[2] = decoded;
					continue;
				}
				case 2: {
					s = "";
					n = 3;
					tmp[3] = decoded;
					continue;
				}
				case 3: {
					s = "";
					n = 4;
					tmp[4] = decoded;
					continue;
				}
				case 4: {
					s = "";
					n = 5;
					tmp[5] = decoded;
					continue;
				}
				case 5:
					tmp[6] = decoded;
			}
			break;
		}
		strings = tmp;
	}
	
	public float threshold;
	public int maxApCount;
	
	public static final Logger log = 
			Logger.getLogger(WiFiFingerprintLocator.class);

	public WiFiFingerprintLocator() {
		// Registers three settings, each with its default value and a listener bound to this
		// instance.
		ConfigManager.store.register(
			strings[2],
			Float.toString(2f),
			new MinRangeSetting(this));
		ConfigManager.store.register(
			strings[1], Integer.toString(100),
			new CountSetting(this));
		ConfigManager.store.register( strings[6], Float.toString(1000),
			new StepSetting(this));
		
		// The default of 0 means no point is rejected for having too few common access points
		// unless this is configured.
		minCommonMacs = Integer.parseInt(ConfigManager.store.getProperty(
				strings[5], Integer.toString(0)));
		log.info(new StringBuilder(strings[4]).append(
				minCommonMacs).toString());
	}
	
	private float
	distance(ScoredCandidate[] score,
			int dimensions) {
		
		boolean bl = FlagHolder.flag;
		// Only the first l merged pairs count. These come from the highest MAC values downward,
		// because the merge walks from the end of both lists. With maxApCount at 0, l is 0 and the
		// divisions below give NaN.
		int l = Math.min(maxApCount,
				dimensions);
		float dist = 0;
		if (this.exponent == 1) {
			// Mean absolute difference
			int i = 0;
			if (bl || i < l) {
				do {
					float x = score[i].score;
					float y = score[i].scoreB;
					dist += Math.abs(x - y);
					i++;
				} while (i < l);
			}
			do {
				dist /= l;
			} while (bl);
			return dist;
		}
		// For example, differences of 3 and 4 give sqrt((9 + 16) / 2), about 3.54.
		if (this.exponent == 2) {
			// Root mean square difference
			int k = 0;
			if (bl) {
				float diff = Math.abs(score[k].score - score[k].scoreB);
				dist += diff * diff;
				k++;
			}
			while (true) {
				float diff;
				if (k >= l) {
					diff = (float) Math.sqrt(dist / l);
					if (!bl)
						return diff;
				} else {
					diff = Math.abs(score[k].score - score[k].scoreB);
				}
				dist += diff * diff;
				k++;
			}
		}
		// Power mean of the differences with the configured exponent
		int i = 0;
		if (bl) {
			float diff = Math.abs(score[i].score - score[i].scoreB);
			dist += Math.pow(diff, this.exponent);
			i++;
		}
		while (true) {
			float diff;
			if (i >= l) {
				// General power mean, (sum of |diff|^exponent / l)^(1/exponent).
				diff = (float) Math.pow(dist / l, 1.0F / this.exponent);
				if (!bl)
					return diff;
			} else {
				diff = Math.abs(score[i].score - score[i].scoreB);
			}
			dist += Math.pow(diff, this.exponent);
			i++;
		}
	}

	@Override
	public final float getThreshold() {
		return threshold;
	}
	
	public final Candidate scoreAgainst(
				MeasurementPack test, ReferencePoint point) {

		boolean bl = FlagHolder.flag;
		LocatorCandidate result = new LocatorCandidate();
		result.setPoint(point);
		int i = 0;
		ScoredCandidate[] common;
		int l;
		if (point != null) {
			// Each merge step consumes at least one MAC from either list, so the combined length
			// is an upper bound on the number of entries.
			common = new ScoredCandidate[
				test.MAC.length + point.MAC.length];
			int m = test.MAC.length - 1;
			int n = point.MAC.length - 1;
			l = 0;
			// Merge both MAC lists, walking each from its end
			boolean skipCheck = bl;
			// This merge pairs entries correctly only when both MAC arrays are in ascending order.
			// For example, test [1,3] against point [2,3] gives a common pair for 3, a
			// reference-only entry for 2 and a measurement-only entry for 1, so i is 3 and l is 1.
			while (true) {
				int testIndex = m;
				if (!skipCheck && m < 0) {
					if (!bl) {
						if (n < 0)
							break;
					} else {
						m = n;
					}
				}
				skipCheck = false;
				// Once one list is used up, its side counts as 0, so the sign of u sends the
				// remaining entries of the other list to the matching one-sided branch, as long as
				// the MAC values are positive.
				long u = (m >= 0 ? test.MAC[testIndex] : 0)
						- (n >= 0 ? point.MAC[n] : 0);
				boolean done = false;
				if (u == 0) {
					// Access point seen by both
					common[i++] = new ScoredCandidate(this,
							test.RSSI[testIndex], point.RSSI[n],
							0.5F);
					testIndex--;
					n--;
					l++;
					done = !bl;
				}
				if (!done && u > 0) {
					// Access point only in the measurement
					common[i++] = new ScoredCandidate(this,
							test.RSSI[testIndex], defaultSignal,
							0.5F);
					testIndex--;
					done = !bl;
				}
				// For example, a recorded RSSI of -60, a defaultSignal of -90 and a PGS of 50 give
				// -60 - 30 * 0.5 = -75 as the estimated measured value.
				if (!done) {
					// Access point only in the reference point:
					// extrapolate using its PGS percentage
					common[i++] = new ScoredCandidate(this,
							point.RSSI[n] - (point.RSSI[n] -
									defaultSignal) * point.PGS[n] / 100.0F,
							point.RSSI[n],
							0.5F);
					n--;
				}
				m = testIndex;
			}
		} else {
			common = null;
			l = 0;
		}
		// Don't score points with no entries or too few APs in common
		if (i == 0) {
			result.setScore(Float.
					POSITIVE_INFINITY);
			if (!bl)
				return
						result;
		}
		if (l < minCommonMacs) {
			result.setScore(Float.
					POSITIVE_INFINITY);
			if (!bl)
				return 
						result;
		}
		// All i entries are passed, including one-sided ones, while l counts only common access
		// points.
		result.setScore(distance(common, i));
		return result;
	}

	@Override
	public final boolean accept(Candidate c) {

		// A true result marks the candidate as unusable. An infinite score exceeds any finite
		// threshold, so such candidates are always refused.
		return c.getScore() > this.threshold;
	}

	/**
	 * Calculate the distance between the test measurement and all
	 * reference points.
	 * 
	 * @return sorted array of Candidates
	 */
	public final Candidate[]
	scoreAll(MeasurementPack test, ReferencePoint[] points) {

		boolean bl = FlagHolder.flag;
		Candidate[] scores =
			new Candidate[points.length];
		int j = 0;
		if (bl | j < scores.length)
			do {
				scores[j] =
					(LocatorCandidate)
					scoreAgainst(test, points[j]);
				j++;
			} while (j < scores.length);
		// The order comes from the Candidate implementation's natural ordering.
		Arrays.sort(scores);
		StringBuffer sb = new StringBuffer("\n");
		int i = 0;
		boolean skipCheck = bl;
		while (true) {
			if (!skipCheck && i >= scores.length) {
				log.info(sb);
				if (!bl)
					return scores;
			}
			skipCheck = false;
			if (scores[i].getPoint() != null) {
				// Coordinates are logged multiplied by 100 and truncated to int, so an x of 1.237
				// appears as 123.
				sb.append(new StringBuilder(strings[0]).
						append( (int) (scores[i].getPoint().x * 100)).
						append("\t").append(
								(int) (scores[i].getPoint().y * 100)).
						append("\t").append(
								scores[i].getScore()).
						append("\t").
						append("\n").toString());
			}
			i++;
		}
	}

	@Override
	public final Candidate[]
	selectCandidates(MeasurementPack test,
			ReferencePoint[] points, boolean running) {
		
		// The running flag has no effect on the result.
		return scoreAll(test, points);
	}
	
	public static float
	getExponent(WiFiFingerprintLocator locator) {
		return locator.exponent;
	}
	
	public static Logger
	getLog() {
		return log;
	}

	/**
	 * These static setters are the only code here that changes exponent, maxApCount and threshold.
	 */
	public static void
	setExponent(WiFiFingerprintLocator locator, float value) {
		locator.exponent = value;
	}
	
	public static void
	setMaxApCount(WiFiFingerprintLocator locator, int value) {
		locator.maxApCount = value;
	}

	public static void
	setThreshold(WiFiFingerprintLocator locator, float value) {
		locator.threshold = value;
	}
}
