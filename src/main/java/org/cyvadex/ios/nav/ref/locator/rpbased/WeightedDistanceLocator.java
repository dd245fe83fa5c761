/*
 * Scores reference points against a measurement pack by comparing the signal strengths of shared
 * MAC addresses. It then adds penalties for MACs seen on only one side and divides by a
 * configurable count. The constructor registers the tuning fields with ConfigManager.store, and
 * the checker classes write them back through the static setters. selectCandidates passes to
 * scoreAll, which scores each point with scorePoint and sorts the results; accept compares a
 * candidate's score with threshold. The static initializer fills the six config keys before any
 * constructor runs.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public class WeightedDistanceLocator implements CandidateSelector {
	public static final Logger log;

	/**
	 * Multiplies the summed PGS of point-only MACs divided by 100; in output mode 1 it also
	 * multiplies the point-only MAC count.
	 */
	public float pgsWeight = Float.parseFloat(LocatorDefaults.defaultFour);
	public float missWeight = Float.parseFloat(LocatorDefaults.defaultFour);
	
	/**
	 * 1 gives root mean square times match count, 5 gives Euclidean distance, and any other value
	 * gives the sum of absolute differences.
	 */
	public int metricType;
	/**
	 * When set, MACs only the reference point has are added to the divisor of the final score.
	 */
	public boolean useMissingMacs = true;
	/**
	 * When set, MACs only the pack has are added to the divisor of the final score.
	 */
	public boolean countUnmatched = true;
	/**
	 * Minimum number of matched MACs a point needs to get a finite score; it is read once in the
	 * constructor.
	 */
	public int minCount;
	
	public float threshold = Float.parseFloat(LocatorDefaults.defaultTen);
	public int outputMode;

	public static final String[] keys;
	
	public static float getPgsWeight(final WeightedDistanceLocator settings) {
		return settings.pgsWeight;
	}
	
	public static Logger getLogger() {
		return log;
	}
	
	/**
	 * Registers a checker with its default for each tunable key, while minCount is read once as a
	 * plain value.
	 */
	public WeightedDistanceLocator() {
		ConfigManager.store.putConfig(keys[5], LocatorDefaults.defaultSix, new MultiplierSetting(this));
		ConfigManager.store.putConfig(keys[2], LocatorDefaults.defaultFour, new OffsetSetting(this));
		ConfigManager.store.putConfig(keys[4], LocatorDefaults.defaultTen, new ThresholdSetting(this));
		minCount = Integer.parseInt(ConfigManager.store.getConfig(keys[1], LocatorDefaults.defaultZero));		
		ConfigManager.store.putConfig(keys[3], LocatorDefaults.defaultZero, new SettingListener(this));	
		ConfigManager.store.putConfig(keys[0], LocatorDefaults.defaultZero, new SafeSettingListener(this));
	}
	
	private Candidate scorePoint(final MeasurementPack pack, final ReferencePoint rp) {
		double score = .0D;
		// MACs of the pack that the reference point lacks
		int fpMacCount;
		// MACs of the reference point that the pack lacks
		int rpMacCount;
		int pgsSum;
		int commonMacs;
		int matchedMacs;

		LocatorCandidate candidate = new LocatorCandidate();
		candidate.setPoint(rp);
			
		// A null pack or point skips the walk, leaves commonMacs at zero, and so gets an infinite
		// score below.
		if (pack != null && rp != null) {			
			// The walk assumes both MAC arrays are sorted ascending, with RSSI (and PGS for the
			// point) held in parallel arrays.
			int i = pack.MAC.length - 1;
			int j = rp.MAC.length - 1;
			fpMacCount = 0;
			rpMacCount = 0;
			pgsSum = 0;
			commonMacs = 0;
			// both MAC lists are walked from their ends in step, like a merge
			while (i >= 0 && j >= 0) {
				if (pack.MAC[i] == rp.MAC[j]) {
					// Magnitudes are compared: pack -60 against point -70 gives 10, which adds 100
					// for metric 1 or 5 and 10 otherwise.
					float diff = Math.abs(Math.abs(pack.RSSI[i--]) - Math.abs(rp.RSSI[j--]));
					if (metricType == 1 | metricType == 5) {
						score += diff * diff;
					} 
					else {
						score += diff;
					}
	
					commonMacs++;
				}
				else if (pack.MAC[i] < rp.MAC[j]) {
					// The point's current MAC is larger than any left in the pack, so it is
					// point-only and its PGS is charged.
					rpMacCount++;
					pgsSum += rp.PGS[j--];
				} 
				else {
					// Here the pack's MAC is larger than any left in the point, so it is
					// pack-only.
					fpMacCount++;
					i--;
				}
			}
			// Entries left over once either list is exhausted are unmatched.
			rpMacCount += j + 1;
			fpMacCount += i + 1;
			// matchedMacs keeps the true match count for minCount and the metric, while commonMacs
			// becomes the divisor.
			matchedMacs = commonMacs;
			if (useMissingMacs) commonMacs += rpMacCount;
			if (countUnmatched) commonMacs += fpMacCount;
			
			// PGS values of leftover point-only MACs are charged here, since the loop only charged
			// the ones it stepped past.
			while (j >= 0) {
				pgsSum += rp.PGS[j--];
			}
		}
		else {
			fpMacCount = 0;
			rpMacCount = 0;
			pgsSum = 0;
			commonMacs = 0;
			matchedMacs = 0;
		}
			
		if (commonMacs == 0) {
			candidate.setScore(Float.POSITIVE_INFINITY);
			if (!FlagHolder.flag) return candidate;
		}
		
		if (matchedMacs < minCount) {
			candidate.setScore(Float.POSITIVE_INFINITY);
			if (!FlagHolder.flag) return candidate;
		}
		
		// Example: differences 3 and 4 give 25 squared. Metric 1 yields sqrt(12.5)*2 ≈ 7.07,
		// metric 5 yields 5, and any other metric keeps the plain sum 7.
		if (metricType == 1) {
			score = Math.sqrt(score / matchedMacs) * matchedMacs;
		}
		else if (metricType == 5) {
			score = Math.sqrt(score);
		}

		// Example: score 7, pgsSum 150, one point-only and two pack-only MACs, pgsWeight 2,
		// missWeight 1 and both flags set. Mode 1 gives (7 + 2.5*2 + 2)/5 = 2.8; other modes give
		// (7 + 3 + 2)/5 = 2.4.
		if (outputMode == 1) {
			double factor1 = (pgsSum / 100.0f + rpMacCount) * pgsWeight;
			double factor2 = fpMacCount * missWeight;
			candidate.setScore((float) (score + factor1 + factor2) / commonMacs);		
			if (!FlagHolder.flag) return candidate;
		}
		double factor1 = pgsSum / 100.0f * pgsWeight;
		double factor2 = fpMacCount * missWeight;
		candidate.setScore((float) (score + factor1 + factor2) / commonMacs);
		return candidate;
    }
	
	public static void setMissWeight(final WeightedDistanceLocator settings, float value) {
		settings.missWeight = value;
	}
	
	public static void setCountUnmatched(final WeightedDistanceLocator settings, boolean value) {
		settings.countUnmatched = value;
	}
	
	public static void setThreshold(final WeightedDistanceLocator settings, float value) {
		settings.threshold = value;
	}
	
	public static void setUseMissingMacs(final WeightedDistanceLocator settings, boolean value) {
		settings.useMissingMacs = value;
	}
	
	public static void setOutputMode(final WeightedDistanceLocator settings, int value) {
		settings.outputMode = value;
	}
	
	public static void setMetricType(final WeightedDistanceLocator settings, int value) {
		settings.metricType = value;
	}
	
	public static void setPgsWeight(final WeightedDistanceLocator settings, float value) {
		settings.pgsWeight = value;
	}
	
	public static float getMissWeight(final WeightedDistanceLocator settings) {
		return settings.missWeight;
	}
	
	/**
	 * Fills a same-length array with one scored candidate per point and sorts it by Candidate's
	 * natural order; an empty input yields an empty result.
	 */
	public final synchronized Candidate[] scoreAll(final MeasurementPack pack, final ReferencePoint[] candidates) {
		Candidate[] scored = new Candidate[candidates.length];
		int l = 0;
		while (l < candidates.length) {
			scored[l] = scorePoint(pack, candidates[l]);
			l++;
		}
		Arrays.sort(scored);
		return scored;
	}
	
	/**
	 * The adaptive flag is not used; every call scores all given points.
	 */
	@Override
	public final Candidate[] selectCandidates(final MeasurementPack pack, final ReferencePoint[] candidates, final boolean adaptive) {
		return scoreAll(pack, candidates);
	}

	@Override
	public final float getThreshold() {
		return threshold;
	}

	/**
	 * The comparison is strict, so a score equal to threshold is rejected.
	 */
	@Override
	public final boolean accept(final Candidate c) {		
		return (c.getScore() > threshold);
	}
	
	// the configuration keys are stored encoded and decoded at class load
	static {		
		keys = new String[6];
		String obfuscated;
		// keyStage steps from -1 through 4, storing one decoded key per pass into keys[0] to
		// keys[5] in order before the loop breaks.
		int keyStage = -1;
		int i = 0;
		char[] chars=null;
		while(true) {
			obfuscated = "";
			chars=obfuscated.toCharArray();

			for(int j = 0; j < chars.length; j++) {
				chars[j] ^= (j % 5 == 0) ? 116
						: (j % 5 == 1) ? 24
						: (j % 5 == 2) ? 25
						: (j % 5 == 3) ? 100
						: 44;
			}
			String deobfuscated = new String(chars).intern();
			
			if(keyStage == 0){
				keys[i] = deobfuscated;
				i = 2;
				keyStage = 1;
				continue;
			}
			else if(keyStage == 1){
				keys[i] = deobfuscated;
				i = 3;
				keyStage = 2;
				continue;			
			}
			else if(keyStage == 2){
				keys[i] = deobfuscated;
				i = 4;
				keyStage = 3;	
				continue;
			}
			else if(keyStage == 3){
				keys[i] = deobfuscated;
				i = 5;
				keyStage = 4;
				continue;
			}
			
			else if(keyStage == 4){
				keys[i] = deobfuscated;
				break;
			}
			
			else {
				keys[i] = deobfuscated;
				i = 1;
				keyStage = 0;	
				continue;
			}
		}
		
		log = Logger.getLogger(WeightedDistanceLocator.class);
	}
}
