/*
 * Ranks reference points against one measurement by a fingerprint mismatch score. selectCandidates
 * resets the per-call state, and evaluateAll scores each point into a reused scratch candidate and
 * sorts them. An optional refine pass then re-scores the leading candidates with a raised
 * sizeFactor before sorting again. evaluate merges the two sorted MAC lists into paired readings,
 * unmatched reference MACs (diffApRef) and unmatched measured MACs (diffRefAp), and computeScore
 * blends these counts with the estimator's score of the pairs. Tuning fields are written by the
 * configuration handlers registered in the constructor and by the static setters, and minExtra
 * carries over from one call to the next.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public class ReferencePointLocator implements CandidateSelector {
    /**
     * Weight on the summed PGS of unmatched reference readings divided by 100; in modes 1 and 2 it
     * also weights the unmatched reference count.
     */
    public float rssiWeight;
    public float countWeight;
    /**
     * When true, diffApRef is added to the score denominator; useQTerm does the same for
     * diffRefAp.
     */
    public boolean useRTerm;
    public boolean useQTerm;
    /**
     * accept reports true only for scores strictly above this value.
     */
    public float threshold;
    /**
     * A candidate needs at least this many paired readings to get a finite score.
     */
    public int minSize;
    /**
     * Largest paired-reading count seen in the current pass; prevMaxSize holds the earlier value
     * that is handed to the estimator.
     */
    public int maxSize;
    /**
     * In the merge loop, an unmatched reference reading counts only when its PGS exceeds minPgs
     * and its RSSI exceeds minRssi.
     */
    public int minPgs;
    public int minRssi;
    /**
     * Multiplier on the paired count in both the numerator and the denominator; each refine pass
     * resets it to baseGain.
     */
    public float sizeFactor;
    public boolean refine;
    /**
     * 0 and 1 pick the two score formulas, and 2 also subtracts the previous call's minExtra. Any
     * other value leaves every score infinite.
     */
    public int mode;
    public float baseGain;
    /**
     * Smallest raw diffRefAp and diffApRef seen in mode 2 during one call. Each call sets them to
     * 32767 before scoring.
     */
    public int minMissing;
    public int minExtra;
    /**
     * Copy of minExtra from the previous call, taken before minExtra is reset.
     */
    public int savedExtra;
    public int prevMaxSize;
    /**
     * Both maps are used as sets of MACs, with key equal to value. Measured MACs in priorityMacs
     * and reference MACs in excludedMacs are never counted as unmatched.
     */
    public final Map<Long, Long> priorityMacs;
    public final Map<Long, Long> excludedMacs;

    /**
     * Reused candidate objects: evaluateAll writes into scratch[i], so arrays returned by one call
     * share objects that the next call overwrites.
     */
    public LocatorCandidate[] scratch;
    public int capacity;

    /**
     * Multipliers on the best first-pass score that set the strict and non-strict re-scoring
     * bounds of the refine pass.
     */
    public float looseFactor;
    public float tightFactor;
    public final FlagHolder estimator;
    
    public static final Logger logger = Logger.getLogger(ReferencePointLocator.class);
    /**
     * Configuration keys and default values, the MAC separator (strings[16]) and a warning prefix
     * (strings[17]), all referenced by index.
     */
    public static final String[] strings = {
        enc(""), enc(""), enc(""), enc(""), enc(""), enc(""),
        enc(""), enc(""), enc(""), enc(""), enc(""), enc(""),
        enc(""), enc(""), enc(""), enc(""), enc(""), enc(""),
    };
    
    /**
     * Defaults and the scratch pool are set up first. Each putChecked then pairs a key and a
     * default with a handler that writes back into this locator.
     */
    public ReferencePointLocator() {
        this.rssiWeight = Float.parseFloat(LocatorDefaults.defaultFour);
        this.countWeight = Float.parseFloat(LocatorDefaults.defaultFour);
        this.useRTerm = true;
        this.useQTerm = true;

        this.threshold = Float.parseFloat(LocatorDefaults.defaultTen);
        this.minSize = 3;
        this.mode = Integer.parseInt(LocatorDefaults.defaultZero);
        this.minPgs = 10;
        this.minRssi = -85;

        this.sizeFactor = 1.3F;
        this.estimator = new FlagHolder();
        this.excludedMacs = new HashMap<Long, Long>();
        this.priorityMacs = new HashMap<Long, Long>();
        this.looseFactor = 1.05F;
        this.tightFactor = 1.3F;
        this.capacity = 2000;
        allocateScratch();
        ConfigManager.store.putChecked(strings[14], LocatorDefaults.defaultSix, new ScaleConfigHandler(this));
        ConfigManager.store.putChecked(strings[1], LocatorDefaults.defaultFour, new LocatorFloatSetting(this));
        ConfigManager.store.putChecked(strings[11], LocatorDefaults.defaultTen, new LocatorSecondFloatSetting(this));
        ConfigManager.store.putChecked(strings[4], "", new LocatorIndexSetting(this));
        ConfigManager.store.putChecked(strings[6], LocatorDefaults.defaultZero, new LocatorCountSetting(this));
        ConfigManager.store.putChecked(strings[10], strings[7], new RecordCountOption(this));
        ConfigManager.store.putChecked(strings[3], strings[5], new MinRssiOption(this));
        ConfigManager.store.putChecked(strings[12], strings[9], new ScaleOption(this));
        ConfigManager.store.putChecked(strings[13], Keys.FALSE_TEXT, new BooleanConfListener(this));
        ConfigManager.store.putChecked(strings[2], strings[8], new ScaleConfigListener(this));
        ConfigManager.store.putChecked(strings[0], "", new ExcludedMacsListener(this));
        ConfigManager.store.putChecked(strings[15], "", new PriorityMacsListener(this));
    }

    /**
     * Fills every slot, so evaluate never receives a null candidate.
     */
    private void allocateScratch() {
        this.scratch = new LocatorCandidate[this.capacity];
        for (int i = 0; i < this.capacity; i++)
            this.scratch[i] = new LocatorCandidate();
    }

    /**
     * Clearing first lets new text replace the whole set, and null or empty text leaves it empty.
     * Tokens are read as hexadecimal, so "00aabb" stores 43707. A bad token is logged and skipped,
     * and duplicates collapse into one entry.
     */
    private void parseMacs(String driverText, Map<Long, Long> macMap) {
        macMap.clear();
        if ((driverText != null) && (!"".equals(driverText))) {
            StringTokenizer tok = new StringTokenizer(driverText, strings[16]);
            int count = tok.countTokens();
            for (int i = 0; i < count; i++) {
                String token = tok.nextToken().trim();
                Long key;
                try {
                    key = Long.valueOf(token, 16);
                } catch (NumberFormatException nfe) {
                    logger.warn(new StringBuilder().append(strings[17]).append(token).toString());
                    continue;
                }
                macMap.put(key, key);
            }
        }
    }

    /**
     * Returns positive infinity unless there are at least minSize pairs; the zero-sum test matters
     * only when minSize is 0 or less. Mode 0 example, with sizeFactor 1.3, 5 pairs, prj 2.0,
     * diffPgs 300, both weights 1, diffRefAp 2, diffApRef 3 and both terms on: (13+3+2)/(6.5+2+3)
     * = 1.565.
     */
    private float computeScore(boolean strict, int diffApRef, int diffRefAp, int diffPgs_ApRef, List<ReadingDelta> writeCounter) {
        int validSize = writeCounter.size();
        float score = Float.POSITIVE_INFINITY;

        if ((diffApRef + diffRefAp + validSize > 0) && (validSize >= this.minSize)) {
            double prj = this.estimator.score(writeCounter,
                    diffApRef + diffRefAp, this.prevMaxSize, strict);
            if (this.maxSize < validSize) {
                this.maxSize = validSize;
            }
            float dnm = this.sizeFactor * validSize;
            if (this.useQTerm) {
                dnm += diffRefAp;
            }
            if (this.useRTerm) {
                dnm += diffApRef;
            }
            if (this.mode == 0) {
                score = (float) (this.sizeFactor * validSize * prj + diffPgs_ApRef / 100.0F
                        * this.rssiWeight + diffRefAp * this.countWeight) / dnm;
            }
            if ((this.mode == 1) || (this.mode == 2)) {
                if (this.mode == 2) {
                    if (this.minMissing > diffRefAp) {
                        this.minMissing = diffRefAp;
                    }
                    if (this.minExtra > diffApRef) {
                        this.minExtra = diffApRef;
                    }
                    // Only the numerator sees the reduced diffApRef, because dnm was already built
                    // from the raw count. The floor at 0 keeps the term from going negative.
                    if (diffApRef > this.savedExtra) {
                        diffApRef -= this.savedExtra;
                    } else {
                        diffApRef = 0;
                    }
                }
                score = (float) (this.sizeFactor * validSize * prj + (diffApRef + diffPgs_ApRef / 100.0F)
                        * this.rssiWeight + diffRefAp * this.countWeight) / dnm;
            }
        }
        return score;
    }

    /**
     * The score is reset and the point attached first, so a null point or measurement leaves zero
     * counts and an infinite score.
     */
    private Candidate evaluate(MeasurementPack dat, ReferencePoint rp, Candidate candidate, boolean strict) {
        candidate.setScore(Float.POSITIVE_INFINITY);
        candidate.setPoint(rp);
        List<ReadingDelta> writeList = new ArrayList<ReadingDelta>();

        int diffApRef = 0;
        int diffRefAp = 0;
        int diffPgs_ApRef = 0;
        if ((rp != null) && (dat != null)) {
            int idxAp = dat.MAC.length - 1;
            int idxRef = rp.MAC.length - 1;

            // walks both sorted MAC lists from the end, pairing equal MACs and counting the rest per side
            while ((idxAp >= 0) && (idxRef >= 0)) {
                if (dat.MAC[idxAp] == rp.MAC[idxRef]) {
                    writeList.add(new ReadingDelta(rp.MAC[idxRef], dat.RSSI[idxAp], rp.RSSI[idxRef]));
                    --idxAp;
                    --idxRef;
                } else if (dat.MAC[idxAp] < rp.MAC[idxRef]) {
                    if ((rp.PGS[idxRef] > this.minPgs) && (rp.RSSI[idxRef] > this.minRssi)
                            && (!this.excludedMacs.containsKey(Long.valueOf(rp.MAC[idxRef])))) {
                        ++diffApRef;
                        diffPgs_ApRef += rp.PGS[idxRef];
                    }
                    --idxRef;
                } else {
                    if (!this.priorityMacs.containsKey(Long.valueOf(dat.MAC[idxAp]))) {
                        ++diffRefAp;
                    }
                    --idxAp;
                }
            }

            // With no exclusions, the leftover reference readings are counted wholesale, without
            // the PGS and RSSI filters and without adding their PGS. Otherwise the loop's filters
            // apply.
            if (this.excludedMacs.isEmpty()) {
                diffApRef += idxRef + 1;
            } else {
                for (; idxRef >= 0; --idxRef) {
                    if (!this.excludedMacs.containsKey(Long.valueOf(rp.MAC[idxRef]))) {
                        if ((rp.PGS[idxRef] > this.minPgs) && (rp.RSSI[idxRef] > this.minRssi)) {
                            ++diffApRef;
                            diffPgs_ApRef += rp.PGS[idxRef];
                        }
                    }
                }
            }

            if (this.priorityMacs.isEmpty()) {
                diffRefAp += idxAp + 1;
            } else {
                for (; idxAp >= 0; --idxAp) {
                    if (!this.priorityMacs.containsKey(Long.valueOf(dat.MAC[idxAp]))) {
                        ++diffRefAp;
                    }
                }
            }
        }

        candidate.setScore(computeScore(strict, diffApRef, diffRefAp, diffPgs_ApRef, writeList));
        return candidate;
    }

    /**
     * When there are more points than the pool holds, the pool grows by 20%, so 2500 points give
     * 3000 slots. Arrays.sort uses the candidates' natural ordering.
     */
    private Candidate[] evaluateAll(MeasurementPack r, ReferencePoint[] data) {
        Candidate[] vec = new LocatorCandidate[data.length];

        if (data.length > this.capacity) {
            this.capacity = ((int) (data.length * 1.2F));
            allocateScratch();
        }
        for (int i = 0; i < data.length; ++i) {
            vec[i] = evaluate(r, data[i], this.scratch[i], false);
        }
        Arrays.sort(vec);
        return vec;
    }

    @Override
    public synchronized Candidate[] selectCandidates(MeasurementPack r, ReferencePoint[] data, boolean playback) {
        // Playback keeps the last pass's maxSize as prevMaxSize. A live call clears both and
        // forces mode 1, and that mode stays set afterwards.
        if (playback) {
            this.prevMaxSize = this.maxSize;
            this.maxSize = 0;
        } else {
            this.maxSize = 0;
            this.prevMaxSize = 0;
            this.mode = 1;
        }

        this.minMissing = 32767;
        // savedExtra must take minExtra before it is reset, or mode 2 would subtract the reset
        // value.
        this.savedExtra = this.minExtra;
        this.minExtra = 32767;

        Candidate[] can = evaluateAll(r, data);
        float curBestVal;
        float locBestVal;
        // The refine pass raises sizeFactor to baseGain + 0.3 and feeds this pass's maxSize to the
        // estimator. On an empty array the bounds are unused, because the loop does not run.
        if (this.refine) {
            this.sizeFactor = (this.baseGain + 0.3F);
            this.prevMaxSize = this.maxSize;
            if (can.length > 0) {
                locBestVal = this.looseFactor * can[0].getScore();
                curBestVal = this.tightFactor * can[0].getScore();
            } else {
                locBestVal = Float.MIN_VALUE;
                curBestVal = Float.MIN_VALUE;
            }

            // re-scores the leading candidates until one is outside both bounds
            for (int i = 0; i < can.length; ++i) {
                if ((!accept(can[i])) && (can[i].getScore() < locBestVal)) {
                    can[i] = evaluate(r, can[i].getPoint(), can[i], true);
                    continue;
                }
                if (can[i].getScore() < curBestVal) {
                    can[i] = evaluate(r, can[i].getPoint(), can[i], false);
                    continue;
                }
                break;
            }
            // sizeFactor goes back to baseGain rather than to its value before the pass. Sorting
            // again puts the re-scored candidates in order.
            this.sizeFactor = this.baseGain;
            Arrays.sort(can);
        }
        return can;
    }

    @Override
    public final boolean accept(Candidate candidate) {
        return candidate.getScore() > this.threshold;
    }

    @Override
    public final float getThreshold() {
        return this.threshold;
    }

    /**
     * Static accessors through which the configuration handlers read and write tuning fields, as
     * ScaleConfigHandler does with rssiWeight and useRTerm.
     */
    public static float getRssiWeight(ReferencePointLocator locator) {
        return locator.rssiWeight;
    }

    public static void setRssiWeight(ReferencePointLocator locator, float rssiWeight) {
        locator.rssiWeight = rssiWeight;
    }

    public static void setMinSize(ReferencePointLocator locator, int minSize) {
        locator.minSize = minSize;
    }

    /**
     * Parses into whichever map is passed, such as the one returned by getExcludedMacs or
     * getPriorityMacs.
     */
    public static void loadMacs(ReferencePointLocator locator, String driverText, Map macMap) {
        locator.parseMacs(driverText, macMap);
    }

    public static void setUseRTerm(ReferencePointLocator locator, boolean useRTerm) {
        locator.useRTerm = useRTerm;
    }

    public static float getCountWeight(ReferencePointLocator locator) {
        return locator.countWeight;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setCountWeight(ReferencePointLocator locator, float countWeight) {
        locator.countWeight = countWeight;
    }

    public static void setMode(ReferencePointLocator locator, int mode) {
        locator.mode = mode;
    }

    public static void setUseQTerm(ReferencePointLocator locator, boolean useQTerm) {
        locator.useQTerm = useQTerm;
    }

    public static float getSizeFactor(ReferencePointLocator locator) {
        return locator.sizeFactor;
    }

    public static void setThreshold(ReferencePointLocator locator, float threshold) {
        locator.threshold = threshold;
    }

    public static void setMinPgs(ReferencePointLocator locator, int minPgs) {
        locator.minPgs = minPgs;
    }

    public static void setRefine(ReferencePointLocator locator, boolean refine) {
        locator.refine = refine;
    }

    public static Map getExcludedMacs(ReferencePointLocator locator) {
        return locator.excludedMacs;
    }

    /**
     * Any refine pass overwrites this value with baseGain.
     */
    public static void setSizeFactor(ReferencePointLocator locator, float sizeFactor) {
        locator.sizeFactor = sizeFactor;
    }

    public static void setMinRssi(ReferencePointLocator locator, int minRssi) {
        locator.minRssi = minRssi;
    }

    public static Map getPriorityMacs(ReferencePointLocator locator) {
        return locator.priorityMacs;
    }

    public static void setBaseGain(ReferencePointLocator locator, float baseGain) {
        locator.baseGain = baseGain;
    }

    public static void setLooseFactor(ReferencePointLocator locator, float looseFactor) {
        locator.looseFactor = looseFactor;
    }

    public static void setTightFactor(ReferencePointLocator locator, float tightFactor) {
        locator.tightFactor = tightFactor;
    }

    /**
     * Same XOR-and-intern pattern as the handlers, with its own five-character key.
     */
    private static String enc(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0;; index++) {
            int i = index;
            if (chars.length <= i) {
                break;
            }
            chars[index] = (char) (chars[index] ^ "6\u0018]J/".charAt(i % 5));
        }
        return new String(chars).intern();
    }
}
