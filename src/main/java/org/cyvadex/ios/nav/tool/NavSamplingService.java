/*
 * Runs a timed loop that turns motion samples into event counts and hands each count, with a
 * timestamp, to a PageTracker. doInitialize must run first: it looks up the device, registers
 * three config listeners, reads the two mode flags and builds the counting filter chosen by
 * useFusion. execute then creates the tracker and runs either the pack-driven loop or
 * runSamplingLoop until stopped is set. Each pass records its own start time, and sleepRemaining
 * pads the pass out to intervalMillis. doShutdown unregisters the listeners and restores the
 * tracker's state.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;

/**
 * A sampling service that counts motion events and passes them to a {@link PageTracker}.
 * The events come either from measurement packs read from the device or from
 * the samples of an acceleration source.
 */
public class NavSamplingService extends ThreadedStartable {

    /**
     * Counts events with the fusion filter instead of the motion classifier if enabled.
     */
    public boolean useFusion;

    /**
     * Reads measurement packs from the device instead of the acceleration source if enabled.
     */
    public boolean useDirectPacks;

    /**
     * Scale value set through {@link #setScale(NavSamplingService, float)}.
     */
    public float scale;

    /**
     * The period (in milliseconds) of one sampling loop pass.
     */
    public long intervalMillis;

    /**
     * Map of registered configuration listeners.
     */
    public Map<String, ValueChecker> configListeners;

    /**
     * The window duration (in milliseconds) used for tracking events.
     */
    public long analysisWindow = 3200L;

    /**
     * The data rate passed to the fusion filter.
     */
    public float dataRate = 1066.66F;
    /** The log for NavSamplingService. */
    public final Logger log = Logger.getLogger(NavSamplingService.class);
    /** The device that delivers measurement packs. */
    public WifiPositioner device;
    /** The accelerometer source. */
    public AccelerationCollector accelSource;
    /** The fusion filter for counting events. */
    public SlidingWindowCounter fusionFilter;
    /** The filter for classifying motion. */
    public MotionClassifier filter;
    /** The page tracker for updating motion and position. */
    public PageTracker writer;

    private List<AccelerationData> toAccelerations(ExtendedMeasurementPack pack) {
        return new ArrayList<AccelerationData>();
    }

    /**
     * Static accessors that take the service as an argument. Each setter only assigns its field,
     * so a new analysisWindow or dataRate reaches the fusion filter or PageTracker only if it is
     * set before doInitialize or execute passes it on.
     */
    public static Logger getLog(NavSamplingService service) {
        return service.log;
    }

    public static void setScale(NavSamplingService service, float scale) {
        service.scale = scale;
    }

    public static void setIntervalMillis(NavSamplingService service, long intervalMillis) {
        service.intervalMillis = intervalMillis;
    }

    /**
     * Checks if two Wi-Fi scans are identical.
     *
     * @param scanA the first scan
     * @param scanB the second scan
     * @return true if scans are the same
     */
    private boolean isSameScan(MeasurementPack scanA, MeasurementPack scanB) {
        boolean devFlag = AppConfig.disabled;
        // The same reference, including both being null, counts as the same scan.
        if (scanA == scanB) {
            return true;
        }
        // A null pack or a null MAC or RSSI array throws a NullPointerException, which is caught
        // below and reported as a different scan. On the first pass of execute the previous pack
        // is null, so a non-null fetched pack is treated as new.
        try {
            if (scanA.MAC.length != scanB.MAC.length) return false;
            // Two empty scans are reported as different, so a pack with no entries is never
            // skipped as a repeat.
            if (scanA.MAC.length == 0 && scanB.MAC.length == 0) return false;
            // Entries are compared position by position, so the same readings in another order
            // count as a different scan.
            for (int i = 0; i < scanA.MAC.length; i++) {
                if (scanA.MAC[i] != scanB.MAC[i] || scanA.RSSI[i] != scanB.RSSI[i]) {
                    return false;
                }
            }
            return devFlag ? false : true;
        } catch (NullPointerException nex) {
        }
        return false;
    }

    public static void setDataRate(NavSamplingService service, float dataRate) {
        service.dataRate = dataRate;
    }

    public static void setAnalysisWindow(NavSamplingService service, long analysisWindow) {
        service.analysisWindow = analysisWindow;
    }

    /**
     * Runs the accelerometer sampling loop.
     */
    private void runSamplingLoop() {
        boolean devFlag = AppConfig.disabled;
        // The body runs only if the service is not already stopped. stopped is checked again after
        // each pass, so a stop request takes effect only after the current pass and its sleep.
        if (devFlag || !stopped) {
            do {
                // The start time is taken before draining, so sleepRemaining subtracts the
                // processing time from intervalMillis.
                long start = System.currentTimeMillis();
                AccelerationData[] samples = accelSource.drainSamples();
                // Arrays.asList wraps the drained array without copying it. An empty drain skips
                // counting and only sleeps.
                List<AccelerationData> accelerations = Arrays.asList(samples);
                int eventCount;
                if (!accelerations.isEmpty()) {
                    // doInitialize builds the classifier only when useFusion was false or
                    // AppConfig.disabled was set. useFusion must therefore keep the value it had
                    // there, or this branch reaches a filter that was never built.
                    if (useFusion) {
                        eventCount = fusionFilter.countEvents(accelerations);
                        if (devFlag)
                            eventCount = filter.classifyMotion(accelerations);
                    } else {
                        eventCount = filter.classifyMotion(accelerations);
                    }
                    // The tracker receives one count per drained batch, stamped with the timestamp
                    // of the batch's first sample.
                    writer.updatePage(eventCount, accelerations.get(0).getTimestamp());
                }
                sleepRemaining(start, intervalMillis);
            } while (!stopped);
        }
    }

    @Override
    public final void execute() {
        boolean devFlag = AppConfig.disabled;
        int eventCount;
        // A new tracker is built on every call, using analysisWindow as it stands at this moment.
        writer = new PageTracker(this, analysisWindow);
        if (useDirectPacks) {
            MeasurementPack pack = null;
            boolean finished;
            // Each pass fetches the current pack from the device and compares it with the last
            // pack processed. When the pack repeats, the inner loop is skipped and the pass ends
            // at once, without sleeping.
            while (!stopped) {
                long start = System.currentTimeMillis();
                ExtendedMeasurementPack fetchedData = device.tryStop();
                finished = isSameScan(fetchedData, pack);
                // With AppConfig.disabled false, the inner loop always ends after one pass through
                // the break below. finished is true when the pack repeated or yielded no
                // accelerations.
                while (!finished) {
                    List<AccelerationData> accelerations = toAccelerations(fetchedData);
                    finished = accelerations.isEmpty();
                    if (!devFlag) {
                        if (!finished) {
                            if (useFusion) {
                                eventCount = fusionFilter.countEvents(accelerations);
                                if (devFlag)
                                    eventCount = filter.classifyMotion(accelerations);
                            } else {
                                eventCount = filter.classifyMotion(accelerations);
                            }
                            // The count is stamped with the pack's own timestamp, not with a
                            // sample's.
                            writer.updatePage(eventCount, fetchedData.timestamp);
                            if (pack != null) {
                                long currentTimestamp = fetchedData.timestamp;
                                long previousTimestamp = pack.timestamp;
                            }
                            // The pack is remembered so isSameScan can compare the next fetch
                            // against it. A pack that gave no accelerations is not stored, so it
                            // is not treated as a repeat on the next pass.
                            pack = fetchedData;
                            if (devFlag)
                                log.info(TEXTS[8]);
                        } else {
                            // A new pack that produced no accelerations is only logged.
                            log.info(TEXTS[8]);
                        }
                        sleepRemaining(start, intervalMillis);
                        break;
                    }
                }
            }
        } else {
            // Without direct packs, accelSource supplies the samples and the loop paces itself.
            runSamplingLoop();
        }
    }

    /**
     * Sleeps whatever remains of sampleRate milliseconds since start. With sampleRate 100 and 30
     * ms already spent, it sleeps 70; a pass that overran gets max(0, negative) = 0. Thread.sleep
     * clears the interrupt status when it throws, and here the exception is only logged at trace
     * level.
     */
    public final void sleepRemaining(long start, long sampleRate) {
        long deltaTime = sampleRate - (System.currentTimeMillis() - start);
        try {
            Thread.sleep(Math.max(0L, deltaTime));
        } catch (InterruptedException e) {
            log.trace(e.getStackTrace());
        }
    }

    /**
     * Accepts only a two-element array: the key, then a second value that is passed with it to
     * ConfigManager.store.addListener. A null array, a wrong length or a null validator returns
     * false and registers nothing.
     */
    public final boolean registerConfig(String[] config, ValueChecker validator) {
        if (config == null || config.length != 2 || validator == null) {
            return false;
        }
        // The map is created lazily. A repeated key replaces the earlier validator in it, and this
        // map is what tryStart later unregisters.
        if (configListeners == null)
            configListeners = new Hashtable<String, ValueChecker>();
        configListeners.put(config[0], validator);
        ConfigManager.store.addListener(config[0], config[1], validator);
        return true;
    }

    /**
     * Removes all registered configuration listeners from the configuration store.
     */
    public final void tryStart() {
        boolean devFlag = AppConfig.disabled;
        // Nothing to remove if registerConfig was never called.
        if (configListeners != null) {
            Iterator<String> keys = configListeners.keySet().iterator();
            if (devFlag) {
                String key = keys.next();
                ValueChecker listener = configListeners.get(key);
                ConfigManager.store.removeListener(key, listener);
            }
            // Each key is removed from the store along with the validator recorded for it. The map
            // is then cleared, so a second call finds nothing to remove.
            while (keys.hasNext()) {
                String key = keys.next();
                ValueChecker listener = configListeners.get(key);
                ConfigManager.store.removeListener(key, listener);
            }
            if (!devFlag)
                configListeners.clear();
        }
    }

    @Override
    public final boolean doInitialize() {
        boolean devFlag = AppConfig.disabled;
        // Initialization fails when no WifiPositioner is registered, before any listener is added.
        device = (WifiPositioner) RegistryHub.find(WifiPositioner.class);
        if (device == null)
            return false;
        // Three listeners are registered on TEXTS keys, each given this service as its owner.
        registerConfig(new String[]{TEXTS[7], TEXTS[6]}, new HalfLongSettingHandler(this));
        registerConfig(new String[]{TEXTS[3], TEXTS[1]}, new LongSettingListener(this));
        registerConfig(new String[]{TEXTS[5], TEXTS[0]}, new FloatSettingListener(this));
        // Both flags fall back to Keys.FALSE_TEXT and are parsed case-insensitively, so any value
        // other than "true" leaves them false.
        useFusion = Boolean.parseBoolean(ConfigManager.store.getValue(TEXTS[2], Keys.FALSE_TEXT));
        useDirectPacks = Boolean.valueOf(ConfigManager.store.getValue(TEXTS[4], Keys.FALSE_TEXT));
        // accelSource is required only for runSamplingLoop. In direct-pack mode it stays null.
        if (!useDirectPacks) {
            accelSource = (AccelerationCollector) RegistryHub.find(AccelerationCollector.class);
            if (accelSource == null)
                return false;
        }
        // The fusion filter takes analysisWindow and dataRate as they stand now. With
        // AppConfig.disabled false, fusion mode returns here and filter stays null.
        if (useFusion) {
            fusionFilter = new SlidingWindowCounter(this);
            fusionFilter.setWindow(analysisWindow, dataRate);
            if (!devFlag)
                return true;
        }
        filter = new MotionClassifier(this);
        return true;
    }

    @Override
    public final void doShutdown() {
        // tryStart here unregisters the config listeners added in doInitialize and clears the map.
        tryStart();
        // The field is read once into a local. It is null if execute never ran, and then nothing
        // is restored.
        PageTracker writer = this.writer;
        if (writer != null) {
            PageTracker.restoreStateOf(writer);
        }
    }

    // Text array
    /**
     * Configuration keys and texts.
     */
    public static final String[] TEXTS;

    static {
        // Fills the nine TEXTS slots. Each pass XORs the current encoded string with a key chosen
        // by character position modulo 5, stores the result at index, and the switch then loads
        // the next string and moves index on.
        String[] plainTexts = new String[9];
        String encoded = "";
        // cuttingIndex starts at -1, so the first pass goes to default and fills slot 0. Cases 0
        // through 6 fill slots 1 through 7, and case 7 fills slot 8 and leaves the loop.
        int index = 0, cuttingIndex = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mod = i % 5;
                chars[i] = (char) (chars[i] ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 72 : 69 : 86 : 14 : 118));
            }
            // intern() makes each result the shared canonical String instance.
            String decoded = new String(chars).intern();
            switch (cuttingIndex) {
                case 0:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 1;
                    index = 2;
                    break;
                case 1:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 2;
                    index = 3;
                    break;
                case 2:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 3;
                    index = 4;
                    break;
                case 3:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 4;
                    index = 5;
                    break;
                case 4:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 5;
                    index = 6;
                    break;
                case 5:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 6;
                    index = 7;
                    break;
                case 6:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 7;
                    index = 8;
                    break;
                case 7:
                    plainTexts[index] = decoded;
                    break decode;
                default:
                    plainTexts[index] = decoded;
                    encoded = "";
                    cuttingIndex = 0;
                    index = 1;
                    break;
            }
        }
        TEXTS = plainTexts;
    }
}
