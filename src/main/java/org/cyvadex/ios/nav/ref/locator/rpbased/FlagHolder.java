/*
 * Scores a list of ReadingDelta readings as one float. score removes null and empty readings, may
 * prune readings at or below the signal threshold, collects absolute deltas, may sort them and cut
 * off the largest, reduces them with the formula chosen by mode, and then rescales and offsets the
 * value in applyDensity. The tuning fields get defaults in the constructor and are changed through
 * the static setters and through handlers the constructor registers with ConfigManager, using
 * strings from configKeys. Several helpers read the static altered flag to steer their loops and
 * switch; with it false, every loop is a plain bounded loop. score filters and may reorder the
 * caller's list in place.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.Statistics;
import org.cyvadex.ios.common.startup.AbstractService;

public class FlagHolder {
  /** Flipped by the constructor when {@link AbstractService#flowFlag} is set; changes how the loops below run. */
  public static boolean altered;
  /** Opaque flags of the locators that use the holder; false. */
  public static boolean flag, FALSE;

  /**
   * Filled once by the static block with 22 entries: indices 0 to 20 are the first and second
   * arguments the constructor passes to putChecked, and index 21 is the warning estimate logs for
   * an unknown mode.
   */
  public static final String[] configKeys;

  static {
    String[] temp = new String[22];
    String line = "";
    int index = -1;
    // Each pass XORs the characters of line with a key that repeats every five positions (43, 51,
    // 32, 1, 9), interns the result and stores it in the next slot. The first pass, with index -1,
    // takes the default branch and fills slot 0; case k fills slot k + 1; case 20 fills slot 21,
    // publishes the array and leaves the loop.
    decoding:
    while (true) {
      char[] buffer = line.toCharArray();
      int length = buffer.length;

      for (int iter = 0; length > iter; iter++) {
        switch (iter % 5) {
          case 0:
            buffer[iter] = (char) (buffer[iter] ^ 43);
            break;
          case 1:
            buffer[iter] = (char) (buffer[iter] ^ 51);
            break;
          case 2:
            buffer[iter] = (char) (buffer[iter] ^ 32);
            break;
          case 3:
            buffer[iter] = (char) (buffer[iter] ^ 1);
            break;
          default:
            buffer[iter] = (char) (buffer[iter] ^ 9);
        }
      }

      String decoded = new String(buffer).intern();
      switch (index) {
        case 0:
          temp[1] = decoded;
          line = "";
          index = 1;
          continue;
        case 1:
          temp[2] = decoded;
          line = "";
          index = 2;
          continue;
        case 2:
          temp[3] = decoded;
          line = "";
          index = 3;
          continue;
        case 3:
          temp[4] = decoded;
          line = "";
          index = 4;
          continue;
        case 4:
          temp[5] = decoded;
          line = "";
          index = 5;
          continue;
        case 5:
          temp[6] = decoded;
          line = "";
          index = 6;
          continue;
        case 6:
          temp[7] = decoded;
          line = "";
          index = 7;
          continue;
        case 7:
          temp[8] = decoded;
          line = "";
          index = 8;
          continue;
        case 8:
          temp[9] = decoded;
          line = "";
          index = 9;
          continue;
        case 9:
          temp[10] = decoded;
          line = "";
          index = 10;
          continue;
        case 10:
          temp[11] = decoded;
          line = "";
          index = 11;
          continue;
        case 11:
          temp[12] = decoded;
          line = "";
          index = 12;
          continue;
        case 12:
          temp[13] = decoded;
          line = "";
          index = 13;
          continue;
        case 13:
          temp[14] = decoded;
          line = "";
          index = 14;
          continue;
        case 14:
          temp[15] = decoded;
          index = 15;
          line = "";
          continue;
        case 15:
          temp[16] = decoded;
          index = 16;
          line = "";
          continue;
        case 16:
          temp[17] = decoded;
          index = 17;
          line = "";
          continue;
        case 17:
          temp[18] = decoded;
          index = 18;
          line = "";
          continue;
        case 18:
          temp[19] = decoded;
          index = 19;
          line = "";
          continue;
        case 19:
          temp[20] = decoded;
          index = 20;
          line = "";
          continue;
        case 20:
          temp[21] = decoded;
          configKeys = temp;
          // LOG is final, so it gets its one assignment here, inside the same static initializer,
          // before any instance can log.
          LOG = Logger.getLogger(FlagHolder.class);
          break decoding;
        default:
          temp[0] = decoded;
          line = "";
          index = 0;
          continue;
      }
    }
  }

  /**
   * When true, applyDensity subtracts the computeSpread score once enough readings remain.
   */
  public boolean offsetEnabled;

  public boolean sortEnabled;

  /**
   * When true, applyDensity scales the estimate by the ratio of expected to actual readings,
   * weighted by decay.
   */
  public boolean decayEnabled;

  public static final Logger LOG;

  /**
   * Selects the reducer in estimate: 0 to 7 pick a formula, and any other value logs a warning and
   * uses the mode 4 blend.
   */
  public int mode;

  /**
   * Multiplies the relative gap excess that pairScore subtracts from scale.
   */
  public float weight;

  /**
   * Used by removeWeak to stop pruning, and by score as the smallest minimum handed to
   * findCutoffIndex.
   */
  public int minCount;

  /**
   * pairScore returns 0 unless the larger gap exceeds this value.
   */
  public float minSignal;

  /**
   * score passes each strong reading's delta to this filter when refine and traceEnabled are both
   * true; nothing here reads its result.
   */
  public final SmoothingFilter collector;

  public float decay;

  public float scale;

  /**
   * Signal level for removeWeak: a reading whose start or end is at or below it is pruned.
   */
  public float threshold;

  /**
   * Absolute-delta bound: score counts readings below it as strong, and findCutoffIndex stops at a
   * value at or below it.
   */
  public int limit;

  /**
   * Share given to the pairwise-gap term in estimate modes 4, 5 and the default, and in powerMean;
   * the remainder goes to the mean, RMS or power mean.
   */
  public float blend;

  public boolean traceEnabled;

  public boolean pruneEnabled;

  /**
   * pairScore requires ratio * gap < otherGap, so with 0.7 the other gap must exceed 70% of the
   * larger one.
   */
  public float ratio;

  /**
   * Assigns every default and creates collector before registering the fifteen handlers, each of
   * which holds this instance, so the fields are already initialized when the handlers receive it.
   */
  public FlagHolder() {
    boolean altered = FlagHolder.altered;
    threshold = -85.0F;
    minCount = 6;
    limit = 15;
    decay = 0.3F;
    scale = 2.0F;
    weight = 1.0F;
    minSignal = 10.0F;
    ratio = 0.7F;
    blend = 0.66F;
    collector = new SmoothingFilter();
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[16], this.configKeys[17], new IntOptionHandler(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[2], Keys.FALSE_TEXT, new FlagHolderBooleanSetting(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[6], Keys.FALSE_TEXT, new FlagHolderFlagSetting(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[15], "", new ThresholdOption(this));
    org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(this.configKeys[9], "", new RateOption(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[19], this.configKeys[13], new RangeOption(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[7], this.configKeys[11], new FloatConfListener(this));
    org.cyvadex.ios.common.conf.ConfigManager.store.putChecked(this.configKeys[5], "", new IntConfListener(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[0], this.configKeys[12], new RangeSetting(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[18], "", new IntFieldSetter(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[20], this.configKeys[8], new FloatConfigHandler(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[10], Keys.FALSE_TEXT, new BooleanConfigHandler(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[1], Keys.FALSE_TEXT, new FlagValueListener(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[4], Keys.FALSE_TEXT, new FlagParseListener(this));
    org.cyvadex.ios.common.conf.ConfigManager.store
        .putChecked(this.configKeys[3], this.configKeys[14], new FlagHolderFloatSetting(this));
    // When flowFlag is nonzero, each construction flips the static altered flag relative to the
    // value read on entry: false becomes true after one instance and false again after two.
    if (AbstractService.flowFlag != 0) {
      FlagHolder.altered = !altered;
    }
  }

  /**
   * Example: -70 gives -70 * 0.05 + 5.5 = 2.0, and -100 is clamped to -90, giving 1.0.
   */
  private float normalize(float signal) {
    if (signal < -90.0F) {
      signal = -90.0F;
    }

    if (signal > -50.0F) {
      signal = -50.0F;
    }

    // maps [-90, -50] linearly onto [1, 3]
    return signal * 0.05F + 5.5F;
  }

  /**
   * Scores a gap against the gap found at the same index in the other ordering, but only when gap
   * exceeds minSignal, ratio * gap is below otherGap, and both lists hold equal timestamps at
   * index. With the defaults, gap 20 and otherGap 16 pass (14 < 16), excess = 4 / 16 * 1 = 0.25,
   * and the score is 2.0 - 0.25 = 1.75. An otherGap above gap makes excess negative, so the score
   * exceeds scale; any negative score is returned as 0.
   */
  private float pairScore(float gap, float otherGap, List<ReadingDelta> first, List<ReadingDelta> second,
      int index) {
    float score;
    if (gap > this.minSignal && this.ratio * gap < otherGap
        && (first.get(index)).getTimestamp() == (second.get(index)).getTimestamp()) {
      float excess = (gap - otherGap) / otherGap * this.weight;
      score = this.scale - excess;
    } else {
      score = 0.0F;
    }

    return score < 0.0F ? 0.0F : score;
  }

  /**
   * With decay 0.3, expectedCount 20 and 10 readings, the factor is 1 - 0.3 + 0.3 * 2 = 1.3. An
   * expectedCount of 0 or less skips this step. An estimate that the spread pushes below zero
   * becomes 0.1, while one landing exactly on 0 stays 0.
   */
  private float applyDensity(float estimate, List<ReadingDelta> readings, int minimumCount, int expectedCount) {
    if (this.decayEnabled) {
      if (expectedCount > 0) {
        float decay = this.decay;
        estimate *= 1.0F - decay + decay * ((float) expectedCount / readings.size());
      }
    }

    if (this.offsetEnabled) {
      if (minimumCount <= readings.size()) {
        estimate -= this.computeSpread(readings);
        if (estimate < 0.0F) {
          estimate = 0.1F;
        }
      }
    }

    return estimate;
  }

  /**
   * Averages |delta_j - delta_i| over all pairs i < j among the first count readings: deltas 1, 3
   * and 6 give (2 + 5 + 3) / 3 = 3.33. With count 1 the pair count is 0, and the float division 0
   * / 0 yields NaN.
   */
  private float meanPairwiseGap(List<ReadingDelta> readings, int count) {
    boolean altered = FlagHolder.altered;
    int pairCount = (count - 1) * count / 2;
    float sum = 0.0F;
    int first = 0;
    boolean enter = altered;
    while (enter || first < count - 1) {
      int second = first + 1;
      boolean enterInner = altered;
      while (enterInner || second < count) {
        sum += Math.abs((readings.get(second)).getDelta() - (readings.get(first)).getDelta());
        second++;
        enterInner = false;
      }
      first++;
      enter = false;
    }

    return sum / pairCount;
  }

  /**
   * Reduces the first count absolute deltas, so count must not exceed values.size() or subList
   * throws. Mode 2 takes the square root of sumOfPowers with exponent 2 and divides by count. Mode
   * 3 adds standardDeviation around the mean when more than three values are used, and otherwise
   * doubles the mean. Modes 4 and 5 blend the mean pairwise delta gap with the mean or the RMS.
   * Modes 6 and 7 call powerMean with exponent 1 or 2.
   */
  private float estimate(List<Float> values, List<ReadingDelta> readings, int count) {
    boolean altered = FlagHolder.altered;
    float result;
    // each mode returns its value; while the altered flag is set, execution falls through to the next mode
    switch (this.mode) {
      case 0:
        result = (float) Statistics.mean(values.subList(0, count));
        if (!altered) {
          return result;
        }
      case 1:
        result = (float) Statistics.rootMeanSquare(values.subList(0, count));
        if (!altered) {
          return result;
        }
      case 2:
        result = (float) Math.sqrt((float) Statistics.sumOfPowers(values.subList(0, count), 2.0D))
            / count;
        if (!altered) {
          return result;
        }
      case 3: {
        float mean = (float) Statistics.mean(values.subList(0, count));
        if (count > 3) {
          result = (float) Statistics.standardDeviation(values.subList(0, count), mean) + mean;
          if (!altered) {
            return result;
          }
        }
        result = mean * 2.0F;
        if (!altered) {
          return result;
        }
      }
      case 4: {
        float mean = (float) Statistics.mean(values.subList(0, count));
        float gap = this.meanPairwiseGap(readings, count);
        float blend = this.blend;
        result = gap * blend + (1.0F - blend) * mean;
        if (!altered) {
          return result;
        }
      }
      case 5: {
        double rms = Statistics.rootMeanSquare(values.subList(0, count));
        double gap = this.meanPairwiseGap(readings, count);
        float blend = this.blend;
        result = (float) (blend * gap + (1.0F - blend) * rms);
        if (!altered) {
          return result;
        }
      }
      case 6:
        result = this.powerMean(readings, count, 1);
        if (!altered) {
          return result;
        }
      case 7:
        result = this.powerMean(readings, count, 2);
        if (!altered) {
          return result;
        }
      // Unknown mode: logs configKeys[21], then computes the same blend as mode 4.
      default: {
        LOG.warn(configKeys[21]);
        float mean = (float) Statistics.mean(values.subList(0, count));
        float gap = this.meanPairwiseGap(readings, count);
        float blend = this.blend;
        result = gap * blend + (1.0F - blend) * mean;
        return result;
      }
    }
  }

  private float meanSignal(ReadingDelta reading) {
    return (this.normalize(reading.getStartValue()) + this.normalize(reading.getEndValue())) / 2.0F;
  }

  private float meanOfPair(ReadingDelta first, ReadingDelta second) {
    return (this.normalize(first.getStartValue()) + this.normalize(first.getEndValue())
        + this.normalize(second.getStartValue()) + this.normalize(second.getEndValue())) / (float) 4;
  }

  /**
   * score sorts values ascending before calling this. It returns size when fewer than minimum
   * values exist. Otherwise it scans down from the top and returns the first index whose value is
   * at most limit, or that lies window or more places from the end. Example: 10 values, minimum 6,
   * window 2, limit 15, top values 20 and 18: index 9 fails (20 > 15, and 1 < 2), and index 8
   * passes (10 - 8 = 2). score uses the result as count, so the entries from that index up are
   * left out. A window of 0 makes index size - 1 pass at once.
   */
  private int findCutoffIndex(List<Float> values, int minimum, int window) {
    boolean altered = FlagHolder.altered;
    int size = values.size();
    int cutoff = size;
    if (size >= minimum) {
      // walk down from the largest value until one is within the limit or the window is used up
      for (int index = size - 1; index >= minimum - 1; index--) {
        if (values.get(index) <= this.limit || size - index >= window) {
          if (!altered) {
            return index;
          }
          cutoff = index;
        }
      }
    }

    return cutoff;
  }

  public static Logger logger() {
    return LOG;
  }

  /**
   * Removes nulls, then every reading whose isEmpty() is true. The matches are collected first and
   * removed afterwards, so the list is not changed while its iterator is in use. The caller's list
   * changes in place.
   */
  private void removeFlagged(List<ReadingDelta> readings) {
    boolean altered = FlagHolder.altered;
    if (readings != null && !readings.isEmpty()) {
      readings.removeAll(Collections.singleton(null));
      List<ReadingDelta> flagged = new ArrayList<>();
      Iterator<ReadingDelta> iterator = readings.iterator();
      if (altered || iterator.hasNext()) {
        do {
          ReadingDelta reading = iterator.next();
          boolean add = reading.isEmpty();
          while (add) {
            add = flagged.add(reading);
            if (!altered) {
              break;
            }
          }
        } while (iterator.hasNext());
      }

      readings.removeAll(flagged);
    }
  }

  /**
   * Runs only when pruneEnabled and refine are set and more than minCount readings exist. A
   * reading is tested only while remaining is at least minCount: from 7 readings with minCount 6,
   * at most two are dropped, leaving 5. Weak readings are removed after the iteration, for the
   * same reason as in removeFlagged.
   */
  private void removeWeak(List<ReadingDelta> readings, boolean refine) {
    boolean altered = FlagHolder.altered;
    if (readings != null && !readings.isEmpty()) {
      List<ReadingDelta> weak = new ArrayList<>();
      if (this.pruneEnabled && refine && readings.size() > this.minCount) {
        int remaining = readings.size();
        Iterator<ReadingDelta> iterator = readings.iterator();
        if (altered || iterator.hasNext()) {
          do {
            ReadingDelta reading = iterator.next();
            int check = remaining;
            while (check >= this.minCount) {
              float start = reading.getStartValue();
              float threshold = this.threshold;
              // Three-way comparison of start with threshold, so check <= 0 below means start is
              // at or below it. The break ends the inner loop after one test per reading.
              check = start < threshold ? -1 : start == threshold ? 0 : 1;
              if (altered) {
                continue;
              }

              // drop readings that are not above the threshold at either end while enough remain
              if (check <= 0 || reading.getEndValue() <= this.threshold) {
                weak.add(reading);
                remaining--;
              }
              break;
            }
          } while (iterator.hasNext());
        }
      }

      readings.removeAll(weak);
    }
  }

  /**
   * These static setters overwrite one field of the given holder, with no range checks.
   */
  public static void setScale(FlagHolder holder, float scale) {
    holder.scale = scale;
  }

  public static void setLimit(FlagHolder holder, int limit) {
    holder.limit = limit;
  }

  public static void setTraceEnabled(FlagHolder holder, boolean traceEnabled) {
    holder.traceEnabled = traceEnabled;
  }

  /**
   * Sorts two copies with the start and end comparators. It finds the largest adjacent gap in each
   * order, together with the other order's gap at the same index, and passes the larger maximum to
   * pairScore. With a single reading the loop never runs, so both indexes stay -1 and both gaps
   * stay 0. With a nonnegative minSignal, pairScore then returns 0 before it reads index -1.
   */
  private float computeSpread(List<ReadingDelta> readings) {
    boolean altered = FlagHolder.altered;
    float spread = 0.0F;
    if (readings != null && !readings.isEmpty()) {
      List<ReadingDelta> byStart = new ArrayList<>(readings);
      List<ReadingDelta> byEnd = new ArrayList<>(readings);
      Collections.sort(byStart, new ReadingDeltaStartComparator(this));
      Collections.sort(byEnd, new ReadingDeltaEndComparator(this));
      int index = 0;
      float maxStartGap = 0.0F;
      float endGapAtMaxStart = 0.0F;
      int maxStartIndex = -1;
      float maxEndGap = 0.0F;
      float startGapAtMaxEnd = 0.0F;
      int maxEndIndex = -1;

      // largest gap between neighbours, once in start order and once in end order
      while (altered || index < readings.size() - 1) {
        float startGap = Math.abs((byStart.get(index)).getStartValue() - (byStart.get(index + 1)).getStartValue());
        float endGap = Math.abs((byEnd.get(index)).getEndValue() - (byEnd.get(index + 1)).getEndValue());
        // The strict comparison keeps the earliest index when several neighbour gaps share the
        // maximum.
        if (maxStartGap < startGap) {
          maxStartGap = startGap;
          maxStartIndex = index;
          endGapAtMaxStart = endGap;
        }

        if (maxEndGap < endGap) {
          maxEndIndex = index;
          maxEndGap = endGap;
          startGapAtMaxEnd = startGap;
        }

        index++;
      }

      // Only a strictly larger end-order gap takes this branch; equal maxima fall through to the
      // start-order branch.
      if (maxEndGap > maxStartGap) {
        return this.pairScore(maxEndGap, startGapAtMaxEnd, byStart, byStart, maxEndIndex);
      }

      spread = this.pairScore(maxStartGap, endGapAtMaxStart, byStart, byEnd, maxStartIndex);
    }

    return spread;
  }

  /**
   * Blends two signal-weighted terms over the first count readings. The first is a power mean of
   * absolute deltas, (sum w_i * |d_i|^p / sum w_i)^(1/p), with w_i = meanSignal^p. The second is a
   * pairwise gap mean with pair weights from meanOfPair. The last reading is seeded before the
   * loop because the loop visits first only up to count - 2, adding every pair (first, second) as
   * it goes. With count 1 the pair weight stays 0, and the pair term is 0 / 0, NaN.
   */
  private float powerMean(List<ReadingDelta> readings, int count, int exponent) {
    boolean altered = FlagHolder.altered;
    double lastWeight = Math.pow(this.meanSignal(readings.get(count - 1)), exponent);
    double pairGapSum = 0.0D;
    double totalWeight = lastWeight;
    double weightedSum = lastWeight * Math.pow((readings.get(count - 1)).getAbsDelta(), exponent);
    double pairWeight = 0.0D;
    int first = 0;
    boolean process = altered;

    while (true) {
      float signal;
      if (process) {
        signal = this.meanSignal(readings.get(first));
      } else {
        // While readings remain, this sets process and re-enters so the branch above takes this
        // reading's signal. Otherwise it finishes both means, and signal carries the blended
        // result out.
        if (first < count - 1) {
          process = true;
          continue;
        }

        pairGapSum /= pairWeight;
        weightedSum = Math.pow(weightedSum / totalWeight, 1.0D / exponent);
        float blend = this.blend;
        signal = (float) (blend * pairGapSum + (1.0F - blend) * weightedSum);
        if (!altered) {
          return signal;
        }
      }

      double power = Math.pow(signal, exponent);
      weightedSum += Math.pow((readings.get(first)).getAbsDelta(), exponent) * power;
      totalWeight += power;
      int second = first + 1;
      boolean pairing = altered;
      while (pairing || second < count) {
        double pairSignal = this.meanOfPair(readings.get(first), readings.get(second));
        pairWeight += pairSignal;
        pairGapSum += pairSignal
            * Math.abs((readings.get(second)).getDelta() - (readings.get(first)).getDelta());
        second++;
        pairing = false;
      }

      first++;
      process = false;
    }
  }

  public static void setMode(FlagHolder holder, int mode) {
    holder.mode = mode;
  }

  public static void setSortEnabled(FlagHolder holder, boolean sortEnabled) {
    holder.sortEnabled = sortEnabled;
  }

  public static void setWeight(FlagHolder holder, float weight) {
    holder.weight = weight;
  }

  public static void setMinSignal(FlagHolder holder, float minSignal) {
    holder.minSignal = minSignal;
  }

  public static void setMinCount(FlagHolder holder, int minCount) {
    holder.minCount = minCount;
  }

  public static void setDecayEnabled(FlagHolder holder, boolean decayEnabled) {
    holder.decayEnabled = decayEnabled;
  }

  public static void setRatio(FlagHolder holder, float ratio) {
    holder.ratio = ratio;
  }

  public static void setOffsetEnabled(FlagHolder holder, boolean offsetEnabled) {
    holder.offsetEnabled = offsetEnabled;
  }

  public static void setBlend(FlagHolder holder, float blend) {
    holder.blend = blend;
  }

  public static void setPruneEnabled(FlagHolder holder, boolean pruneEnabled) {
    holder.pruneEnabled = pruneEnabled;
  }

  public static void setDecay(FlagHolder holder, float decay) {
    holder.decay = decay;
  }

  public static void setThreshold(FlagHolder holder, float threshold) {
    holder.threshold = threshold;
  }

  /**
   * Returns positive infinity when no readings survive filtering. window is 10% of expectedCount,
   * truncated, so 25 gives 2 and anything under 10 gives 0. A reading is strong when its absolute
   * delta is below limit and its end value is above -80. With refine and sortEnabled set, both the
   * deltas and the caller's list are sorted in place.
   */
  public final float score(List<ReadingDelta> readings, int minimumCount, int expectedCount, boolean refine) {
    this.removeFlagged(readings);
    this.removeWeak(readings, refine);
    float score;
    if (!readings.isEmpty()) {
      int size = readings.size();
      int window = (int) (expectedCount * 0.1F);
      List<Float> absDeltas = new ArrayList<>(size);
      int strongCount = 0;
      for (int index = 0; index < size; index++) {
        float absDelta = (readings.get(index)).getAbsDelta();
        absDeltas.add(absDelta);
        if (absDelta < this.limit && (readings.get(index)).getEndValue() > -80.0F) {
          strongCount++;
          if (refine && this.traceEnabled) {
            this.collector.filter((readings.get(index)).getDelta());
          }
        }
      }

      if (refine && this.sortEnabled) {
        Collections.sort(absDeltas);
        Collections.sort(readings);
        int minCount = this.minCount;
        // The cutoff minimum is the larger of strongCount and minCount: 4 strong readings with
        // minCount 6 give 6, and 9 give 9.
        size = this.findCutoffIndex(absDeltas, strongCount < minCount ? minCount : strongCount, window);
      }

      score = this.applyDensity(this.estimate(absDeltas, readings, size), readings, minimumCount, expectedCount);
    } else {
      score = Float.POSITIVE_INFINITY;
    }

    return score;
  }
}
