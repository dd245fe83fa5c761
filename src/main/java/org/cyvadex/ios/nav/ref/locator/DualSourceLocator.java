/*
 * Keeps a primary and a secondary position, read as new Position3D objects from two PositionRelay
 * tracks on each locate call, and returns one of them or a mix of both. initialize must run once
 * before locate: it looks up the two attribute keys, creates the tracks, starts the sensor source
 * taken from the strategy, registers config listeners and sets up the two clock handles. locate
 * handles the one-track cases itself and otherwise passes both positions to
 * computeBlendedPosition. That method tries selectSource on validity and timestamps, then
 * updateBlendFactor on stored weights and thresholds, and finally the strategy's estimator, which
 * mixes both. blendFactor is state shared by these synchronized methods: 0 picks primaryPosition,
 * 1 picks secondaryPosition and -1 means undecided; it is also the secondary's share when the
 * BlendWeights attributes are combined.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.Component;

/**
 * Coordinates two position sources and returns the most suitable fix for
 * each location request. The strategy ({@link TimedWorker}) is selected by
 * name.
 */
public class DualSourceLocator {
    /**
     * Table of 31 entries filled once by the static block; entries serve as strategy names,
     * attribute and config keys, config defaults and log text.
     */
    public static final String[] strings;

    /** Position currently used as the primary input. */
    public Position3D primaryPosition;

    /** Position currently used as the secondary input. */
    public Position3D secondaryPosition;

    /**
     * Created in initialize only when the config flag read there parses as true; otherwise it
     * stays null.
     */
    public UpdatePolicy diagnostics;

    /** Attribute key storing the weighting parameters. */
    public Profile blendKey;

    /** Attribute key storing the weight of a position. */
    public Profile weightKey;

    /** Strategy used to compute the current position. */
    public TimedWorker strategy;

    /**
     * Handle from HandlePool set up in initClocks; it holds the same parsed long as primaryClock
     * and is given weight 1 in secondaryBlend.
     */
    public TypedRecord secondaryClock;

    /**
     * Handle from HandlePool set up in initClocks and given weight 1 in primaryBlend.
     */
    public TypedRecord primaryClock;

    /**
     * Created in initialize; locate reads its latest position, and clearTracks sets that position
     * to null.
     */
    public PositionRelay primaryTrack;

    public PositionRelay secondaryTrack;

    /**
     * Taken from the strategy's primary in initialize and may be null; isPrimaryFresh and
     * clearTracks stop it through stop2.
     */
    public PositionEstimator sensorSource;

    /**
     * Limits on stored weights used only by updateBlendFactor; all start at 0 until the setters
     * change them.
     */
    public float firstThreshold, secondThreshold, thirdThreshold, fourthThreshold;


    /**
     * If set, the secondary position is chosen when both weights are below
     * their limits; otherwise the primary position is chosen.
     */
    public boolean preferSecondary;

    /**
     * Optional position listener.
     */
    public PositionUpdater positionListener;

    /** Logger for this class. */
    public static final Logger logger = Logger.getLogger(DualSourceLocator.class);

    /**
     * Maximum age in milliseconds of the primary position after which the
     * sensor source is stopped.
     */
    public long timeout = 15000;

    /** Indicates that the sensor source could not be started. */
    public boolean sourceFailed;

    /** Base blend weights applied to the primary source. */
    public final BlendWeights primaryBlend = new BlendWeights();

    /** Base blend weights applied to the secondary source. */
    public final BlendWeights secondaryBlend = new BlendWeights();

    /** Used blend factor. */
    public float blendFactor = 1.0f;

    /**
     * Initializes a new dual source approach.
     * @param str name of the dual source strategy
     */
    public DualSourceLocator(final String str) {
        // Only the first two table entries choose a strategy; any other name leaves strategy null,
        // and initialize reads strategy.primary, so it needs one of these two names.
        if (strings[0].equals(str)) {
            strategy = new LoggingSiteLocator(this);
        } else if (strings[1].equals(str)) {
            strategy = new SecondaryStrategy(this);
        }
    }

    /**
     * Returns the stored dual source weight of the specified position.
     * @param pos position whose attributes are read
     * @return stored weight, 0 if absent or the position is not valid
     */
    private float cachedWeight(final Position3D pos) {
        // A null position is not allowed here, because the valid flag is read before anything else
        // is checked.
        float weight = 0.0f;
        if (pos.valid && pos.attributes != null) {
            final Object value = pos.attributes.valueOf(weightKey);
            if (value != null) {
                // The stored value must be a Float; the cast unboxes it, so a missing key yields
                // 0, which computeBlendedPosition treats as no weight.
                weight = (Float) value;
            }
        }
        return weight;
    }

    public static PositionRelay getPrimaryTrack(final DualSourceLocator trt) {
        return trt.primaryTrack;
    }

    public TimedWorker getStrategy() {
        return strategy;
    }

    /**
     * Runs initialize, which must happen once before locate, because locate reads both tracks and
     * the blending steps read weightKey and blendKey.
     */
    public static void start(final DualSourceLocator dlh) {
        dlh.initialize();
    }

    public static void setFirstThreshold(final DualSourceLocator dlh, final float progress) {
        dlh.firstThreshold = progress;
    }

    /**
     * Value in milliseconds, compared with the age of the primary position in isPrimaryFresh.
     */
    public static void setTimeout(final DualSourceLocator location, final long value) {
        location.timeout = value;
    }

    public static void setPrimaryPosition(final DualSourceLocator dlh, final Position3D mPosition) {
        dlh.primaryPosition = mPosition;
    }

    public static void setPositionListener(final DualSourceLocator wl, final PositionUpdater eventListener) {
        wl.positionListener = eventListener;
    }

    public static void setPreferSecondary(final DualSourceLocator dlh, final boolean prefer) {
        dlh.preferSecondary = prefer;
    }

    private void initialize() {
        // The keys are looked up before anything else, because cachedWeight and the blending code
        // read position attributes through them.
        weightKey = AttributeRegistry.instance.attributeByName(strings[23]);
        blendKey = AttributeRegistry.instance.attributeByName(strings[8]);
        secondaryTrack = new PositionRelay();
        primaryTrack = new PositionRelay();
        sensorSource = strategy.primary.getSensor(strings[7]);
        Component component = sensorSource;
        // The source is started only if it exists and is not yet enabled; it is then checked a
        // second time, so sourceFailed is set only when start left it disabled.
        if (component != null && !component.isEnabled()) {
            sensorSource.start();
            if (!sensorSource.isEnabled()) {
                sourceFailed = true;
                logger.warn(strings[21]);
            }
        }
        // Each call passes a table key, a table value and a listener bound to this locator to the
        // config store.
        ConfigManager.store.putChecked(strings[13], strings[11], new TimeoutOptionListener(this));
        // Boolean.parseBoolean gives true only for the text true in any case, so a missing key
        // falls back to the FALSE_TEXT default and no UpdatePolicy is made.
        if (Boolean.parseBoolean(ConfigManager.store.getOrDefault(strings[17], Keys.FALSE_TEXT))) {
            diagnostics = new UpdatePolicy(this);
        }
        ConfigManager.store.putChecked(strings[15], strings[18], new FloatOptionListener(this));
        ConfigManager.store.putChecked(strings[12], strings[5], new DelayOptionListener(this));
        // This listener is registered only when its separate flag parses as true.
        if (Boolean.parseBoolean(ConfigManager.store.getOrDefault(strings[24], Keys.FALSE_TEXT))) {
            ConfigManager.store.putChecked(strings[16], strings[19], new BooleanSettingListener(this));
        }
        ConfigManager.store.putChecked(strings[14], strings[22], new FloatConfigListener(this));
        ConfigManager.store.putChecked(strings[10], strings[25], new ThresholdConfigListener(this));
        ConfigManager.store.putChecked(strings[6], strings[20], new ErrorConfigListener(this));
        ConfigManager.store.putChecked(strings[9], strings[20], new DistanceConfigListener(this));
        // Clocks are set up last, after the blend weight objects exist as final fields.
        initClocks();
    }

    /** Sets the secondary weight from which the secondary source is chosen. */
    public static void setSecondThreshold(final DualSourceLocator dlh, final float progress) {
        dlh.secondThreshold = progress;
    }

    public static boolean isSourceFailed(final DualSourceLocator wl) {
        return wl.sourceFailed;
    }

    private void initClocks() {
        long result;
        try {
            // A config value that is not a number gives -1 and an error log instead of an
            // exception; both clocks then hold -1.
            result = Long.parseLong(ConfigManager.store.getOrDefault(strings[28], strings[29]));
        } catch (final NumberFormatException ex) {
            result = -1;
            logger.error(strings[30]);
        }
        primaryClock = HandlePool.nextHandle();
        primaryClock.setCode(strings[27]);
        primaryClock.storeLong(result);
        secondaryClock = HandlePool.nextHandle();
        secondaryClock.setCode(strings[26]);
        secondaryClock.storeLong(result);
        // Each base BlendWeights starts with weight 1 on its own clock, so a position without its
        // own blend attribute falls back to these.
        primaryBlend.setWeight(primaryClock,1.0f);
        secondaryBlend.setWeight(secondaryClock,1.0f);
    }

    /** Sets the limit for the primary weight used when no first threshold decides. */
    public static void setThirdThreshold(final DualSourceLocator dlh, final float progress) {
        dlh.thirdThreshold = progress;
    }

    public static PositionRelay getSecondaryTrack(final DualSourceLocator target) {
        return target.secondaryTrack;
    }

    /**
     * Every step is null-checked, so reset can run before initialize without failing.
     */
    private void clearTracks() {
        if (primaryTrack != null) {
            primaryTrack.setPosition(null);
        }
        if (secondaryTrack != null) {
            secondaryTrack.setPosition(null);
        }
        if (sensorSource != null) {
            sensorSource.stop2();
        }
    }

    /** Sets the limit for the secondary weight used when no first threshold decides. */
    public static void setFourthThreshold(final DualSourceLocator dlh, final float progress) {
        dlh.fourthThreshold = progress;
    }

    /** Returns the optional update policy. */
    public static UpdatePolicy getDiagnostics(final DualSourceLocator location) {
        return location.diagnostics;
    }

    /**
     * Checks whether a valid primary position is available and stops the
     * sensor source if that position is older than the timeout.
     * @return <code>true</code> if a sensor source and a valid primary position exist
     */
    private boolean isPrimaryFresh() {
        // Returns true whenever a sensor source and a valid primary position exist, whatever their
        // age. With timeout 15000 and a fix 20000 ms old, stop2 is called and the result is still
        // true.
        if (sensorSource != null && primaryPosition != null && primaryPosition.valid) {
            if (System.currentTimeMillis() - primaryPosition.timestamp > timeout) {
                sensorSource.stop2();
            }
            return true;
        }
        return false;
    }

    public static Position3D getPrimaryPosition(final DualSourceLocator location) {
        return location.primaryPosition;
    }

    /**
     * Selects one of the two stored positions or combines them into a single
     * fix using the current strategy.
     * @return the selected or blended position
     */
    private synchronized Position3D computeBlendedPosition() {
        // blendFactor is cleared here and then rewritten by each of the choosing steps below.
        Position3D result = null;
        blendFactor = 0;
        //read the stored weights
        final float error1 = cachedWeight(primaryPosition);
        final float error2 = cachedWeight(secondaryPosition);
        // A primary with no stored weight, or a weight of 0 or less, is marked invalid first, so
        // selectSource then prefers the secondary.
        if (error1 <= 0) {
            primaryPosition.valid = false;
        }
        // Validity decides first; only when both positions are valid does it leave -1, and the
        // weight thresholds then get a turn.
        selectSource();
        result = currentPosition();
        // When blendFactor is -1 these weights are temporary and are replaced below, before they
        // are used.
        float[] weights = {blendFactor, 1 - blendFactor};
        if (blendFactor == -1) {
            updateBlendFactor(error1, error2);
            result = currentPosition();
            weights = new float[]{blendFactor, 1 - blendFactor};
            // Neither validity nor thresholds decided, so both positions are mixed, with the
            // secondary weight as the secondary's share.
            if (blendFactor == -1) {
                final Position3D[] positions = {secondaryPosition, primaryPosition};
                // Example: error1 = 0.5 and error2 = 0.3 give weights {0.3, 0.7} for {secondary,
                // primary}, and the stored combined weight is 0.7 * 0.5 + 0.3 * 0.3 = 0.44.
                blendFactor = error2;
                weights = new float[]{blendFactor, 1 - blendFactor};
                result = strategy.primary.estimate(positions, weights);
                if (result.attributes != null) {
                    final float combined = (1 - blendFactor) * error1 + blendFactor * error2;
                    result.attributes.setValue(weightKey, combined);
                }
            }
        }
        // result is null only if estimate returned null; otherwise it gets an attribute store, so
        // the blend attribute can always be written.
        if (result != null) {
            if (result.attributes == null) {
                result.attributes = new AttributeStore(result);
            }
            if (logger.isTraceEnabled()) {
                logger.trace(strings[2] + error1 + strings[3] + error2 + strings[4] + blendFactor);
            }
            // Each side uses the position's own blend attribute if present, or the matching base
            // weights; weights[0] is the secondary's share, so blendFactor 0 keeps only the
            // primary's weights.
            final BlendWeights w1 = (BlendWeights) (secondaryPosition.attributes != null
                    && secondaryPosition.attributes.valueOf(blendKey) != null ?
                    secondaryPosition.attributes.valueOf(blendKey) : secondaryBlend);
            final BlendWeights w2 = (BlendWeights) (primaryPosition.attributes != null
                    && primaryPosition.attributes.valueOf(blendKey) != null ?
                    primaryPosition.attributes.valueOf(blendKey) : primaryBlend);
            final BlendWeights wx = BlendWeights.blend(new BlendWeights[]{w1, w2}, weights);
            result.attributes.setValue(blendKey, wx);
        }
        return result;
    }

    /**
     * Chooses a source by comparing both weights with the thresholds and sets
     * {@link #blendFactor} (-1 if undecided).
     */
    private synchronized void updateBlendFactor(final float error1, final float error2) {
        // Example with thresholds 0.8, 0.7, 0.5 and 0.5: error1 = 0.9 gives 0 at once; error1 =
        // 0.3 with error2 = 0.6 passes the first three tests and gives 1 in the fourth.
        blendFactor = -1;
        // The tests run in order, so a primary above firstThreshold wins even if the secondary
        // also reaches secondThreshold.
        if (error1 > firstThreshold) {
            blendFactor = 0;
        } else if (error2 >= secondThreshold) {
            blendFactor = 1;
        } else if (error1 < thirdThreshold && error2 < fourthThreshold) {
            // Both weights are under their limits, so the preferSecondary flag settles the choice.
            if (preferSecondary) {
                blendFactor = 1;
            } else {
                blendFactor = 0;
            }
        } else if (error2 > fourthThreshold && error1 < thirdThreshold) {
            // Values equal to thirdThreshold or fourthThreshold fail these strict tests; error1 =
            // 0.5 with error2 = 0.3 and both limits at 0.5 leaves -1.
            blendFactor = 1;
        } else if (error1 > thirdThreshold && error2 < fourthThreshold) {
            blendFactor = 0;
        }
    }

    public static Position3D getSecondaryPosition(final DualSourceLocator location) {
        return location.secondaryPosition;
    }

    /**
     * Chooses a source from the validity flags and timestamps of both
     * positions and sets {@link #blendFactor} (-1 if undecided).
     */
    private synchronized void selectSource() {
        // Validity decides: one valid position wins over an invalid one, and if both are valid the
        // result stays -1.
        blendFactor = -1;
        if (!secondaryPosition.valid) {
            if (!primaryPosition.valid) {
                // Both are invalid, so the newer timestamp wins; equal timestamps pick the
                // primary.
                if (secondaryPosition.timestamp > primaryPosition.timestamp) {
                    blendFactor = 1;
                } else {
                    blendFactor = 0;
                }
            } else {
                blendFactor = 0;
            }
        } else if (!primaryPosition.valid) {
            blendFactor = 1;
        }
    }

    /**
     * Exposes {@link #isPrimaryFresh()}.
     */
    public static boolean isPrimaryFreshFor(final DualSourceLocator target) {
        return target.isPrimaryFresh();
    }

    /**
     * Maps blendFactor to a position: 0 gives the primary, any other value except -1 gives the
     * secondary, and -1 gives null.
     */
    private synchronized Position3D currentPosition() {
        if (blendFactor != -1) {
            if (blendFactor == 0) {
                return primaryPosition;
            } else {
                return secondaryPosition;
            }
        }
        return null;
    }


    public static PositionEstimator getSensorSource(final DualSourceLocator trk) {
        return trk.sensorSource;
    }

    public static Logger getLogger() {
        return logger;
    }


    public static void reset(final DualSourceLocator location) {
        location.clearTracks();
    }


    public static PositionUpdater getPositionListener(final DualSourceLocator dlh) {
        return dlh.positionListener;
    }

    /**
     * Reads the latest positions of both tracks and returns the available one
     * or a combination of both.
     * @return resulting position, or <code>null</code> if neither track has one
     */
    public synchronized Position3D locate() {
        // New Position3D objects are built from the track positions, so the validity and attribute
        // changes made below go to these objects rather than to the relays' own positions.
        Position3D triplet0 = null, triplet1 = null;
        final Position3D pos1 = secondaryTrack.getPosition();
        final Position3D pos2 = primaryTrack.getPosition();
        // If neither track has a position, null is returned and the stored positions and
        // blendFactor stay as they were.
        if (pos1 != null || pos2 != null) {
            if (pos1 != null) {
                triplet0 = new Position3D(pos1);
            }
            if (pos2 != null) {
                triplet1 = new Position3D(pos2);
            }
            // Only the secondary track has a fix; it is stored as primaryPosition with blendFactor
            // 0, and secondaryPosition keeps its earlier value.
            if (triplet1 == null && triplet0 != null) {
                blendFactor = 0;
                primaryPosition = triplet0;
                if (triplet0.attributes == null) {
                    triplet0.attributes = new AttributeStore(triplet0);
                }
                // The weights {0, 1} apply to {secondaryBlend, own or base primary weights}, so
                // the stored blend attribute comes only from the position's side.
                float[] weights = {0, 1};
                final BlendWeights w = (BlendWeights) triplet0.attributes.valueOf(blendKey);
                final BlendWeights weight = w != null ? w : primaryBlend;
                final BlendWeights wx = BlendWeights.blend(new BlendWeights[]{secondaryBlend, weight}, weights);
                triplet0.attributes.setValue(blendKey, wx);
                return primaryPosition;
            } else if (triplet0 == null && triplet1 != null) {
                // Only the primary track has a fix; it is stored as secondaryPosition with
                // blendFactor 1.
                blendFactor = 1;
                secondaryPosition = triplet1;
                if (triplet1.attributes == null) {
                    triplet1.attributes = new AttributeStore(triplet1);
                }
                // The weights {1, 0} apply to {own or base secondary weights, primaryBlend},
                // giving the secondary side its full share.
                float[] weights = {1, 0};
                final BlendWeights w = (BlendWeights) triplet1.attributes.valueOf(blendKey);
                final BlendWeights weight = w != null ? w : secondaryBlend;
                final BlendWeights wx = BlendWeights.blend(new BlendWeights[]{weight, primaryBlend}, weights);
                triplet1.attributes.setValue(blendKey, wx);
                return secondaryPosition;
            }
            // Both tracks have a fix, so both fields are replaced before the blending steps read
            // them.
            primaryPosition = triplet0;
            secondaryPosition = triplet1;
            return computeBlendedPosition();
        }
        return null;
    }

    public static TimedWorker getStrategy(final DualSourceLocator location) {
        return location.strategy;
    }

    /**
     * Returns the timeout in milliseconds for the primary position.
     */
    public static long getTimeout(final DualSourceLocator dlh) {
        return dlh.timeout;
    }


    // decodes the string table
    static {
        // The loop fills this array one entry per pass and publishes it to strings only after the
        // last entry, so strings is set once the static block ends.
        String[] decoded = new String[31];
        char[] chars;
        String str = "";
        // State -1 sends the first pass to the default branch; states 0 to 28 then follow one by
        // one, and state 29 writes the last entry, for 31 entries in all.
        int state = -1;
        int index = 0;
        decode:
        do {
            chars = str.toCharArray();
            int length = chars.length;
            // Each character is XORed with one of five key characters chosen by its position
            // modulo 5.
            for (int pos = 0; pos < length; ++pos) {
                int ch = (int) chars[pos];
                int mod = pos % 5;
                int key = mod != 0 ? mod != 1 ? mod != 2 ? mod == 3 ? '(' : 'T' : 'T' : 'y' : '!';
                chars[pos] = (char) (ch ^ key);
            }
            // The interned result is written at the current index; every branch but the last then
            // resets str and moves to the next state.
            final String value = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 1;
                    break;
                case 1:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 2;
                    break;
                case 2:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 3;
                    break;
                case 3:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 4;
                    break;
                case 4:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 5;
                    break;
                case 5:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 6;
                    break;
                case 6:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 7;
                    break;
                case 7:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 8;
                    break;
                case 8:
                    decoded[index] = value;
                    ++index;
                    str = "";
                    state = 9;
                    break;
                case 9:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 10;
                    break;
                case 10:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 11;
                    break;
                case 11:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 12;
                    break;
                case 12:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 13;
                    break;
                case 13:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 14;
                    break;
                case 14:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 15;
                    break;
                case 15:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 16;
                    break;
                case 16:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 17;
                    break;
                case 17:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 18;
                    break;
                case 18:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 19;
                    break;
                case 19:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 20;
                    break;
                case 20:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 21;
                    break;
                case 21:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 22;
                    break;
                case 22:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 23;
                    break;
                case 23:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 24;
                    break;
                case 24:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 25;
                    break;
                case 25:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 26;
                    break;
                case 26:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 27;
                    break;
                case 27:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 28;
                    break;
                case 28:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 29;
                    break;
                // The last state stores the 31st entry at index 30 and leaves the loop through the
                // labelled break.
                case 29:
                    decoded[index] = value;
                    strings = decoded;
                    break decode;
                // Runs only once, for the first entry at index 0, and then moves the state to 0.
                default:
                    decoded[index] = value;
                    ++index;
                    str =  "";
                    state = 0;
            }
        } while (true);
    }
}
