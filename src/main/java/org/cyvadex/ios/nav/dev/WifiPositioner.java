/*
 * Builds position estimates from Wi-Fi scan packs and passes them to registered listeners, as a
 * service with doInitialize, doStart, doStop and doShutdown stages. doInitialize registers config
 * handlers and wires in the Wi-Fi device, optional GPS and INS sources and a trail recorder.
 * doStart launches a MeasurementThread, and doStop sets stopped, interrupts the thread and joins
 * it. Device packs go through packProcessor into filteredPack, then through a FingerprintFilter
 * into referencePack, and computeConfidence scores a pack by its number of access points and
 * strong signals. The fields currentPack, lastPack, filteredPack, referencePack and extPack are
 * shared state that the fetch, process, copy and position methods overwrite and read.
 */
package org.cyvadex.ios.nav.dev;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Binding;
import org.cyvadex.ios.common.BindingHandler;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ServiceState;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.app.nav.DataListener;
import org.app.nav.EntryRegistry;
import org.app.nav.NavEntity;
import org.app.nav.NavRegistry;
import org.app.nav.NavigationEngine;
import org.app.nav.NavStore;
import org.app.nav.PollingDevice;
import org.app.nav.PositionListener;
import org.app.nav.FixListener;
import org.app.nav.ServiceDescriptor;
import org.app.nav.TrackedPositionListener;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataType;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.data.SiteLocalData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.FingerprintFilter;
import org.cyvadex.ios.nav.tool.GpsSerialReader;
import org.cyvadex.ios.nav.tool.TrackerState;
import org.cyvadex.ios.nav.tool.trailrecorder.TrailRecorder;
import org.cyvadex.ios.nav.util.SignalCalibration;

public class WifiPositioner extends RefCountedStartable implements PositionListener, BindingHandler, DataListener {
    /**
     * Table of 43 texts filled once by the static block at the end; config keys and messages are
     * looked up by index, so reordering it changes every lookup.
     */
    public static final String[] strings;
    public static final Logger log = Logger.getLogger(WifiPositioner.class);
    /**
     * The same cap of 12 appears as a literal in computeConfidence; that method does not read this
     * field.
     */
    public final short maxSites = 12;
    public final boolean enabled = true;
    public EntryRegistry locator;
    public NavStore fingerprintService;
    public NavigationEngine lifecycleHook;
    public TypedRecord session;
    public WiFiDevice wifiDevice;
    public PollingDevice gpsSource;
    public MeasurementThread worker;
    public MeasurementSource packProcessor;
    public GpsSmoother smoother;
    public PollingDevice serviceSource;
    public boolean stopped;
    public GpsSerialReader auxTool;
    public TrailRecorder trailRecorder;
    /**
     * Number of packs fetchPack asks collectPacks for; it starts at 0, and with 0 collectPacks
     * sleeps one interval and returns null, so setPackCount must run before fetchPack can return a
     * pack.
     */
    public int packCount;
    public int sampleCount;
    public int retryCount;
    public int windowSize;
    public int mode2 = 2;
    public int burst = 3;
    public final TrackerState[] slots = new TrackerState[500];
    public short ringIndex;
    /**
     * A single slot, so ringIndex wraps back to 0 on every call and updatePosition always finds
     * the position stored by the previous call.
     */
    public final Position3D[] history = new Position3D[1];
    /**
     * Paces collectPacks (one read per interval and a budget of three intervals per requested
     * pack) and sets the INS update period in doInitialize.
     */
    public long intervalMs = 1000L;
    public final List<FixListener> listeners = new ArrayList<>();
    /**
     * Start of the current 20-second window that processPack checks while haveFix holds.
     */
    public long lastUpdate = System.currentTimeMillis();
    public FingerprintFilter referenceFilter;
    public MeasurementPack referencePack;
    public MeasurementPack currentPack;
    public ExtendedMeasurementPack extPack;
    public boolean releaseOnShutdown = true;
    /**
     * Handle drawn when the instance is built; updatePosition passes it as the record when it
     * forwards a delayed position.
     */
    public TypedRecord tracer = HandlePool.nextHandle();
    public PollingDevice insSource;
    public INSData insData;
    public boolean siteLocal;
    public boolean remoteEnabled;
    /**
     * These equal the literals 0.55 and 0.45 that computeConfidence uses for its density and
     * signal penalties.
     */
    public final float densityCoeff = 0.55f;
    public final float weightCoeff = 0.45f;
    /**
     * Hold the two penalty terms from the latest computeConfidence call.
     */
    public float densityWeight;
    public float weight;
    public MeasurementPack lastPack;
    public MeasurementPack filteredPack;
    /**
     * Set by processPack when filtering gives no reference pack but at least 3 MACs remain;
     * cleared in every other non-null case.
     */
    public boolean haveFix;

    public WifiPositioner() {
        // Field initialisers run before this body, so tracer is already assigned here.
        tracer.setName(strings[3]);
    }

    private void registerConfigListeners() {
        // Each handler receives this instance; these registrations must come before doInitialize
        // reads any config value.
        ConfigManager.store.putChecked(strings[15], "", new SampleRateHandler(this));
        ConfigManager.store.putChecked(strings[11], "", new MinOneIntHandler(this));
        ConfigManager.store.putChecked(strings[16], "", new IntervalConfigHandler(this));
        ConfigManager.store.putChecked(strings[9], strings[13], new TimeoutConfigHandler(this));
        ConfigManager.store.putChecked(strings[17], strings[10], new WiFiDeviceHandler(this));
        ConfigManager.store.putChecked(strings[14], strings[12], new ProviderHandler(this));
        // strings[15] is passed a second time, now with ChannelConfigHandler after
        // SampleRateHandler; which handler stays in effect depends on putChecked.
        ConfigManager.store.putChecked(strings[15], "", new ChannelConfigHandler(this));
        ConfigManager.store.putChecked(strings[8], "", new DeviceConfigHandler(this));
    }

    /**
     * With MeasurementPack.flag false, each listener is visited once: a TrackedPositionListener
     * gets the session handle with either the registry entity's position (site-local mode) or the
     * given position, and any other listener gets record and position through updatePosition.
     */
    private void updateListeners(TypedRecord record, Position3D position) {
        boolean flag = MeasurementPack.flag;
        Iterator<FixListener> iterator = listeners.iterator();
        if (flag || iterator.hasNext()) {
            do {
                FixListener listener = iterator.next();
                if (listener instanceof TrackedPositionListener) {
                    if (siteLocal) {
                        // In site-local mode the position comes from the NavRegistry entity keyed
                        // by the session id; if that entity is missing, this listener gets nothing
                        // this round.
                        NavEntity entity = NavRegistry.getEntity(session.getId());
                        if (entity == null) {
                            continue;
                        }
                        ((TrackedPositionListener) listener).update(session, entity.getPosition(), (short) 1);
                        if (!flag) {
                            continue;
                        }
                    }
                    ((TrackedPositionListener) listener).update(session, position, (short) 1);
                    if (!flag) {
                        continue;
                    }
                }
                listener.updatePosition(record, position);
            } while (iterator.hasNext());
        }
    }

    // Reads up to count valid packs, one per interval; on timeout returns the packs gathered so far.
    private MeasurementPack[] collectPacks(int count) {
        boolean flag = MeasurementPack.flag;
        long startMs = System.currentTimeMillis();
        // Time budget, measured from startMs: with intervalMs 1000 and count 4 it is 12000 ms;
        // startMs restarts each time the budget runs out.
        long budget = intervalMs * 3L * count;
        MeasurementPack[] packs = new MeasurementPack[count];
        MeasurementPack[] partial = null;
        long cycleStart = 0L;
        // retry stays true until count packs are stored; attempts allows one pass, so re-entering
        // attemptLoop while retry is still true returns null.
        boolean retry = true;
        int filled = 0;
        short attempts = 0;
        attemptLoop:
        while (true) {
            short nextAttempts;
            boolean done;
            if (!retry) {
                nextAttempts = attempts;
                done = true;
            } else {
                nextAttempts = (short) (attempts + 1);
                if (attempts >= 1) {
                    return null;
                }
                done = false;
            }
            resultLoop:
            while (true) {
                // done is set once a result is ready; partial is returned in preference to packs
                // when the budget ran out first.
                if (done) {
                    if (!flag) {
                        if (partial != null) {
                            return partial;
                        }
                        return packs;
                    }
                    done = false;
                    continue;
                }
                int slot = 0;
                int sample = 0;
                // read starts equal to flag, so with flag false the first step only checks sample
                // < count before reading; with count 0 it goes straight to waiting.
                boolean read = flag;
                while (true) {
                    boolean started = false;
                    boolean waiting;
                    if (read) {
                        cycleStart = System.currentTimeMillis();
                        // cycleStart marks the start of this interval so sleepRemainder can pad
                        // the cycle out to intervalMs; isStarted() picks where the pack comes
                        // from.
                        started = isStarted();
                        waiting = false;
                    } else {
                        if (sample < count) {
                            read = true;
                            continue;
                        }
                        waiting = true;
                    }
                    while (true) {
                        if (waiting) {
                            // Reached once slot reaches count, or at once when count is 0: after
                            // the interval is slept out, attemptLoop returns packs if retry was
                            // cleared and null otherwise.
                            boolean slept = ThreadUtil.sleepRemainder(System.currentTimeMillis() - cycleStart, intervalMs);
                            if (!flag) {
                                attempts = nextAttempts;
                                continue attemptLoop;
                            }
                            started = slept;
                            waiting = false;
                            continue;
                        }
                        MeasurementPack pack;
                        fetch:
                        {
                            // When isStarted() reports true, the pack is a copy of lastPack and
                            // the device is not read; otherwise a fresh device pack is taken.
                            if (started) {
                                pack = copyLastPack();
                                if (!flag) {
                                    break fetch;
                                }
                            }
                            MeasurementPack raw = wifiDevice.getPack();
                            WiFiDeviceConfiguration config = wifiDevice.getConfiguration();
                            // Calibration runs only while the device configuration reports
                            // scanning, using its weights, and always before the pack reaches
                            // packProcessor.
                            if (config != null && config.isScanning()) {
                                SignalCalibration.calibrateRssi(raw, config.getWeights());
                            }
                            // currentPack keeps the raw calibrated pack and filteredPack keeps the
                            // processor's output; every device read overwrites both.
                            currentPack = raw;
                            packProcessor.setPack(raw);
                            pack = packProcessor.getPack();
                            filteredPack = pack;
                        }
                        long[] macs;
                        // A pack counts as empty when it is null, has no MAC entries, or has 1L as
                        // its first MAC; such packs are dropped.
                        if (pack == null || (macs = pack.MAC).length == 0 || macs[0] == 1L) {
                            pack = null;
                        }
                        if (pack == null) {
                            // This decrement cancels the sample++ below, so a failed read does not
                            // use up one of the count samples; only the time budget ends the
                            // waiting.
                            sample--;
                            // Budget exceeded: with nothing stored, the interval is slept out and
                            // re-entering attemptLoop returns null; otherwise the stored packs are
                            // copied into partial and returned.
                            if (System.currentTimeMillis() - startMs > budget) {
                                startMs = System.currentTimeMillis();
                                if (filled == 0) {
                                    ThreadUtil.sleepRemainder(System.currentTimeMillis() - cycleStart, intervalMs);
                                    if (!flag) {
                                        attempts = nextAttempts;
                                        continue attemptLoop;
                                    }
                                }
                                // Packs are stored in order from slot 0, so the first filled
                                // entries are the valid ones; for example, count 5 with 3 packs
                                // stored returns a 3-entry array holding packs[0..2].
                                partial = new MeasurementPack[filled];
                                int index = 0;
                                boolean copy = flag;
                                while (true) {
                                    if (copy) {
                                        if (packs[index] != null) {
                                            partial[index] = packs[index];
                                        }
                                        index++;
                                        copy = false;
                                        continue;
                                    }
                                    // Copying stops at whichever is smaller, filled or count.
                                    if (((index < filled ? 1 : 0) & (index < count ? 1 : 0)) == 0) {
                                        done = true;
                                        continue resultLoop;
                                    }
                                    copy = true;
                                }
                            }
                            // Budget not yet spent: the rest of the interval is slept out and the
                            // read is tried again.
                            ThreadUtil.sleepRemainder(System.currentTimeMillis() - cycleStart, intervalMs);
                            if (!flag) {
                                break;
                            }
                        }
                        // Valid packs fill packs in order, and slot and filled advance together.
                        if (pack.MAC.length >= 1) {
                            packs[slot] = pack;
                            filled++;
                            // The cast keeps filled within short range.
                            filled = (short) filled;
                            // On the count-th pack retry is cleared, and the waiting branch above
                            // sleeps out the interval before packs is returned.
                            if (++slot >= count) {
                                if (!flag) {
                                    retry = false;
                                    waiting = true;
                                    continue;
                                }
                                retry = false;
                            }
                        }
                        // Pacing between successful reads, so reads stay at least intervalMs
                        // apart.
                        ThreadUtil.sleepRemainder(System.currentTimeMillis() - cycleStart, intervalMs);
                        break;
                    }
                    sample++;
                    read = false;
                }
            }
        }
    }

    /**
     * Sets extPack from currentPack when that pack is an ExtendedMeasurementPack; returns null
     * only when currentPack is null.
     */
    public final ExtendedMeasurementPack tryStop() {
        MeasurementPack pack = this.currentPack;
        if (pack == null) {
            return null;
        }
        try {
            // A plain MeasurementPack fails this cast and the exception is swallowed, so extPack
            // keeps whatever it held before and that value is returned.
            extPack = (ExtendedMeasurementPack) pack;
        } catch (ClassCastException cce) {
        }
        return extPack;
    }

    /**
     * Runs pack through packProcessor and the reference filter and tracks haveFix; returns false
     * only for a null pack and true in every other case.
     */
    private boolean processPack(MeasurementPack pack) {
        lastPack = pack;
        if (pack == null) {
            haveFix = false;
            return false;
        }
        packProcessor.setPack(lastPack);
        filteredPack = packProcessor.getPack();
        // The filter gets a new MeasurementPack built from filteredPack, not filteredPack itself.
        referencePack = referenceFilter.filter(new MeasurementPack(filteredPack));
        if (referencePack == null) {
            MeasurementPack filtered = filteredPack;
            // No reference pack but at least 3 MACs sets haveFix; the window restarts when haveFix
            // was off or the filter knows no MACs. For example, a state held 25 s past lastUpdate
            // checks the strings[18] property and restarts the window.
            if (filtered != null && filtered.MAC.length >= 3) {
                if (!haveFix || !referenceFilter.hasKnownMacs()) {
                    lastUpdate = System.currentTimeMillis();
                }
                haveFix = true;
                if (System.currentTimeMillis() - lastUpdate <= 20000L) {
                    return true;
                }
                ConfigManager.store.hasProperty(strings[18]);
                lastUpdate = System.currentTimeMillis();
                if (!MeasurementPack.flag) {
                    return true;
                }
            }
        }
        // Reached when a reference pack was produced or fewer than 3 MACs remained; haveFix is
        // cleared but the result is still true.
        haveFix = false;
        return true;
    }

    /**
     * Uses the dedicated GPS source when one exists; otherwise reads GPS data carried inside
     * currentPack and fetches a pack first if none has been read yet.
     */
    public final GPSData getGpsData() {
        PollingDevice source = this.gpsSource;
        GPSData gpsData = null;
        if (source == null) {
            if (this.currentPack == null) {
                // fetchPack is synchronized and blocks for the whole collectPacks run.
                fetchPack(true);
            }
            MeasurementPack pack = this.currentPack;
            if (pack == null) {
                return null;
            }
            try {
                // A non-extended pack gives null here, and extPack keeps its earlier value.
                extPack = (ExtendedMeasurementPack) pack;
                gpsData = extPack.getGpsData();
            } catch (ClassCastException cce) {
            }
        } else {
            gpsData = (GPSData) source.getData();
        }
        return gpsData;
    }

    public final GPSData getFilteredGpsData() {
        GPSData gpsData = getGpsData();
        // The smoother is updated with the sample before apply is asked for the output; a null
        // sample is passed to both as it is.
        smoother.update(gpsData);
        return smoother.apply(gpsData);
    }

    private boolean tryShutdown() {
        // The EntryRegistry is resolved lazily: the hub's instance if there is one, otherwise a
        // new local one; doInitialize repeats the same lookup.
        if (locator == null) {
            locator = (EntryRegistry) RegistryHub.find(EntryRegistry.class);
            if (locator == null) {
                locator = new EntryRegistry();
            }
        }
        // The result is simply whether the strings[2] source reports itself enabled.
        serviceSource = locator.findOrCreate(strings[2], new ServiceDescriptor(strings[1], 0));
        if (!serviceSource.isEnabled()) {
            return false;
        }
        return true;
    }

    private boolean clearConfigs() {
        String string;
        // Both NavStore and NavigationEngine must be registered in RegistryHub, or this logs and
        // returns false; lifecycleHook set here is what handle later relies on.
        fingerprintService = (NavStore) RegistryHub.find(NavStore.class);
        if (fingerprintService == null) {
            log.error(strings[6]);
            return false;
        }
        lifecycleHook = (NavigationEngine) RegistryHub.find(NavigationEngine.class);
        if (lifecycleHook == null) {
            log.error(strings[4]);
            return false;
        }
        // The link name comes from config key strings[5] with default strings[7]; doStop removes
        // the link using the same key and default.
        string = ConfigManager.store.getOrDefault(strings[5], strings[7]);
        return fingerprintService.addLink(this, string);
    }

    public final float computeConfidence(MeasurementPack pack) {
        boolean flag = MeasurementPack.flag;
        // A null argument falls back to referencePack; the result is 0 when both are missing or
        // the pack has no MACs.
        if (pack == null) {
            pack = referencePack;
            if (pack == null) {
                return 0.0F;
            }
        }
        float len = pack.MAC.length;
        if (len == 0.0F) {
            return 0.0F;
        }
        int i = 0;
        // Starting at 1 keeps the divisor nonzero and caps the signal penalty at 0.45 when no RSSI
        // beats -70.
        float strongCount = 1.0F;
        if (flag) {
            if (pack.RSSI[i] > -70.0F) {
                strongCount += 1.0F;
            }
            i++;
        }
        // With flag false this loop counts each RSSI above -70 and then combines the two
        // penalties.
        while (true) {
            float rssi;
            if (i >= pack.MAC.length) {
                if (!flag) {
                    // For example, 6 MACs with 2 above -70 gives density (1 - 6/12)*0.55 = 0.275
                    // and signal 0.45/3 = 0.15, so 0.575; 12 or more strong MACs leave only
                    // 0.45/13, about 0.965.
                    densityWeight = (1.0F - (len >= 12.0F ? 12.0F : len) / 12.0F) * 0.55F;
                    float confidence = 1.0F - densityWeight;
                    weight = 0.45F / strongCount;
                    return confidence - weight;
                }
                rssi = 1.0F;
            } else {
                rssi = pack.RSSI[i];
            }
            if (rssi > -70.0F) {
                strongCount += 1.0F;
            }
            i++;
        }
    }

    public final synchronized MeasurementPack fetchPack(boolean withGps) {
        retryCount = 0;
        // The array collectPacks returns only signals success; the result below comes from the
        // processor's latest output.
        if (collectPacks(packCount) == null) {
            return null;
        }
        MeasurementPack pack = packProcessor.getPack();
        if (pack == null) {
            return null;
        }
        if (pack != null) {
            // referencePack is refreshed on every successful call; withGps returns a new pack
            // built from the unfiltered processor output, otherwise the filter result, which may
            // be null.
            referencePack = referenceFilter.filter(new MeasurementPack(pack));
            if (withGps) {
                return new MeasurementPack(pack);
            }
            return referencePack;
        }
        return null;
    }

    public final synchronized MeasurementPack nextPack() {
        return fetchPack(false);
    }

    public final MeasurementPack copyFilteredPack() {
        // The null check is on lastPack, which processPack sets, while the copy is built from
        // filteredPack, which device reads in collectPacks also overwrite.
        if (lastPack == null) {
            return null;
        }
        return new MeasurementPack(filteredPack);
    }

    public final boolean resetFilter() {
        // Returns false before doInitialize has created the filter.
        FingerprintFilter filter = referenceFilter;
        if (filter != null) {
            filter.loadKnownMacs();
            return true;
        }
        return false;
    }

    @Override
    public final void handle(Binding binding) {
        // STARTED adds this instance as a route on lifecycleHook and STOPPED removes it;
        // lifecycleHook must already be set by clearConfigs.
        if (binding.getTag() == ServiceState.STARTED) {
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder(strings[0]).append(binding).toString());
            }
            lifecycleHook.addRoute(this);
            if (!MeasurementPack.flag) {
                return;
            }
        }
        if (binding.getTag() == ServiceState.STOPPED) {
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder(strings[0]).append(binding).toString());
            }
            lifecycleHook.removeRoute(this);
        }
    }

    @Override
    public final void updatePosition(TypedRecord record, Position3D position) {
        // Refreshes extPack from currentPack before it is read below.
        tryStop();
        ExtendedMeasurementPack pack = extPack;
        if (pack == null) {
            return;
        }
        SiteLocalData data = pack.getSiteLocalData();
        if (data == null) {
            return;
        }
        // Starts from the root location's current position, then replaces x, y and z with the
        // site-local coordinates.
        Position3D local = new Position3D(ModelGlobals.rootLocation.currentPosition());
        local.x = (float) data.getX();
        local.y = (float) data.getY();
        local.z = (float) data.getZ();
        // ringIndex goes 0→1→0 on every call, so the first call only stores and each later call
        // forwards the previous call's position to listeners with tracer as the record.
        ringIndex++;
        ringIndex = (short) (ringIndex % history.length);
        if (history[ringIndex] != null) {
            updateListeners(tracer, history[ringIndex]);
        }
        history[ringIndex] = local;
    }

    /**
     * Takes the same lock as onData, so the copy is never made while insData is being replaced;
     * insData stays null until doInitialize's INS branch creates it.
     */
    public final synchronized INSData getInsData() {
        return (INSData) insData.deepCopy();
    }

    @Override
    public final synchronized void onData(Data data) {
        // Only kindI data replaces insData; every other data type is ignored.
        if (data.getDataType() == DataType.kindI) {
            insData = (INSData) data;
        }
    }

    @Override
    public final boolean doInitialize() {
        boolean flag = MeasurementPack.flag;
        registerConfigListeners();
        // Flags read here hold until the next initialize; remoteEnabled only ever turns on in this
        // method.
        siteLocal = Boolean.valueOf(ConfigManager.store.getOrDefault(strings[30], Keys.FALSE_TEXT));
        if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[31], Keys.FALSE_TEXT))) {
            remoteEnabled = true;
        }
        referenceFilter = new FingerprintFilter();
        // An injected device is kept; doShutdown clears the field when releaseOnShutdown is set,
        // so a later initialize looks the device up again.
        if (this.wifiDevice == null) {
            this.wifiDevice = (WiFiDevice) DeviceRegistry.findByKey(strings[23], 0);
        }
        smoother = new GpsSmoother();
        WiFiDevice device = this.wifiDevice;
        String message;
        // No device: the failure text goes to status, with context strings[19] replacing
        // strings[37] only when both config checks match.
        if (device == null) {
            String context = strings[37];
            if (Boolean.valueOf(ConfigManager.store.getWithDefault(strings[25], Keys.ALIAS_N))) {
                if (strings[22].equals(ConfigManager.store.getWithDefault(strings[36], strings[20]))) {
                    context = strings[19];
                }
            }
            message = new StringBuilder(strings[21]).append(context).append(strings[39]).toString();
        } else {
            // The session handle comes from the device handle and is named with its decimal value.
            session = HandlePool.getHandle(device.getHandle());
            session.setName(new StringBuilder(String.valueOf(this.wifiDevice.getHandle())).toString());
            if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[32], Keys.FALSE_TEXT))) {
                if (locator == null) {
                    this.locator = (EntryRegistry) RegistryHub.find(EntryRegistry.class);
                    if (locator == null) {
                        this.locator = new EntryRegistry();
                    }
                }
                // Optional GPS source; if it is disabled, initialization fails with status
                // strings[26].
                gpsSource = locator.findOrCreate(strings[27], new ServiceDescriptor(strings[29], 0));
                if (!gpsSource.isEnabled()) {
                    message = strings[26];
                    status = message;
                    return false;
                }
            }
            if (Boolean.parseBoolean(ConfigManager.store.getOrDefault(strings[28], Keys.FALSE_TEXT))) {
                if (locator == null) {
                    this.locator = (EntryRegistry) RegistryHub.find(EntryRegistry.class);
                    if (locator == null) {
                        this.locator = new EntryRegistry();
                    }
                }
                // Optional INS source; if it is disabled, initialization fails without setting
                // status, otherwise it sends updates to onData every intervalMs.
                insSource = locator.findOrCreate(strings[40], new ServiceDescriptor(strings[35], 0));
                if (!insSource.isEnabled()) {
                    return false;
                }
                insSource.startUpdates(this, intervalMs);
                insData = new INSData();
            }
            // Optional service check through tryShutdown; a disabled source ends initialization
            // with false.
            if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[24], Keys.FALSE_TEXT)) && !tryShutdown()) {
                return false;
            }
            log.info(strings[38]);
            // packProcessor is not created here, so setPackProcessor must have supplied it; when
            // it is not ok, its status text is appended to the failure message.
            if (packProcessor.isOk()) {
                if (Boolean.parseBoolean(ConfigManager.store.getOrDefault(strings[33], Keys.FALSE_TEXT))) {
                    trailRecorder = new TrailRecorder();
                    // The recorder is given this instance as its locator.
                    trailRecorder.setLocator(this);
                }
                if (AbstractService.instanceCount != 0) {
                    MeasurementPack.flag = !flag;
                }
                return true;
            }
            message = new StringBuilder(strings[34]).append(packProcessor.getStatus()).toString();
        }
        status = message;
        return false;
    }

    @Override
    public final void doShutdown() {
        // Listeners are dropped first, so no updates go out while the parts below shut down.
        listeners.clear();
        packProcessor.shutdown();
        if (smoother != null) {
            smoother.reset();
        }
        if (trailRecorder != null) {
            trailRecorder.shutdown();
        }
        if (auxTool != null) {
            auxTool.shutdown();
        }
        if (releaseOnShutdown) {
            this.wifiDevice = null;
        }
        // Stops the INS updates started in doInitialize.
        if (insSource != null) {
            insSource.stopUpdates(this);
        }
    }

    @Override
    public final boolean doStart() {
        boolean satisfy = true;
        // The result is the AND of every optional step; a failed remote link still lets the worker
        // start.
        if (remoteEnabled) {
            satisfy = true & clearConfigs();
        }
        if (packProcessor != null) {
            packProcessor.reset();
        }
        if (smoother != null) {
            smoother.reset();
        }
        // A new thread is built on each start because a Java Thread cannot be started twice;
        // stopped is cleared before start so the new worker does not see the old stop.
        this.worker = new MeasurementThread(this);
        this.stopped = false;
        worker.start();
        if (auxTool != null && auxTool.isEnabled()) {
            satisfy &= auxTool.start();
        }
        if (trailRecorder != null) {
            trailRecorder.isOk();
            satisfy &= trailRecorder.start();
        }
        return satisfy;
    }

    @Override
    public final void doStop() {
        // stopped is set before the interrupt, so isStopped already reports true when the worker
        // wakes.
        stopped = true;
        worker.interrupt();
        if (trailRecorder != null) {
            trailRecorder.stop();
            trailRecorder.shutdown();
        }
        if (auxTool != null) {
            auxTool.stop();
            auxTool.update(0L);
        }
        if (remoteEnabled) {
            if (lifecycleHook != null) {
                lifecycleHook.removeRoute(this);
            }
            if (fingerprintService != null) {
                String s = ConfigManager.store.getOrDefault(strings[5], strings[7]);
                fingerprintService.removeLink(this, s);
            }
        }
        // A timeout of 0 makes the join wait until the worker has ended.
        onUpdate(0L);
    }

    @Override
    public final void onUpdate(long timeout) {
        Thread thread = worker;
        if (thread != null) {
            try {
                // timeout is in milliseconds, and 0 waits without limit; an interruption is only
                // logged at trace level.
                thread.join(timeout);
            } catch (InterruptedException ie) {
                if (log.isTraceEnabled()) {
                    log.trace(new StringBuilder(strings[41]).append(worker.getName()).append(strings[42]).toString());
                }
            }
        }
    }

    /**
     * These static accessors take the instance as a parameter and read or write its fields
     * directly, with no locking.
     */
    public static long getIntervalMs(WifiPositioner positioner) {
        return positioner.intervalMs;
    }

    public final long getWifiDeviceId() {
        return wifiDevice.getHandle();
    }

    public static int getMode(WifiPositioner positioner) {
        return positioner.mode2;
    }

    public static void setMode(WifiPositioner positioner, int mode) {
        positioner.mode2 = mode;
    }

    public static boolean isStopped(WifiPositioner positioner) {
        return positioner.stopped;
    }

    public static void setWindowSize(WifiPositioner positioner, int windowSize) {
        positioner.windowSize = windowSize;
    }

    public static void setBurst(WifiPositioner positioner, int burstSize) {
        positioner.burst = burstSize;
    }

    public static void setPackCount(WifiPositioner positioner, int packCount) {
        positioner.packCount = packCount;
    }

    public static void setSampleCount(WifiPositioner positioner, int sampleCount) {
        positioner.sampleCount = sampleCount;
    }

    /**
     * Affects only later collectPacks pacing and budgets; an INS source already started keeps its
     * earlier period.
     */
    public static void setIntervalMs(WifiPositioner positioner, long delayMs) {
        positioner.intervalMs = delayMs;
    }

    public static void setCurrentPack(WifiPositioner positioner, MeasurementPack pack) {
        positioner.currentPack = pack;
    }

    /**
     * Must be called before doInitialize, which calls isOk on this processor.
     */
    public static void setPackProcessor(WifiPositioner positioner, MeasurementSource packProcessor) {
        positioner.packProcessor = packProcessor;
    }

    public static WiFiDevice getWifiDevice(WifiPositioner positioner) {
        return positioner.wifiDevice;
    }

    public static void setWifiDevice(WifiPositioner positioner, WiFiDevice source) {
        positioner.wifiDevice = source;
    }

    /**
     * Plain unsynchronized ArrayList; doShutdown empties it.
     */
    public final void addListener(FixListener positionListener) {
        listeners.add(positionListener);
    }

    public final MeasurementPack copyReferencePack() {
        // Guarded by lastPack, but builds the copy from referencePack, which fetchPack and
        // processPack set.
        if (lastPack == null) {
            return null;
        }
        return new MeasurementPack(referencePack);
    }

    public final MeasurementPack copyLastPack() {
        MeasurementPack pack = lastPack;
        if (pack == null) {
            return null;
        }
        return new MeasurementPack(pack);
    }

    /**
     * Static entry point to the private processPack.
     */
    public static boolean processPackFor(WifiPositioner positioner, MeasurementPack pack) {
        return positioner.processPack(pack);
    }

    public final float getConfidence() {
        // Scores referencePack through the null fallback in computeConfidence.
        return computeConfidence(null);
    }

    static {
        // Fills the 43-entry table one entry per pass: each pass XORs every character of text with
        // a key taken from a five-step cycle, interns the result and stores it at index.
        String[] decoded = new String[43];
        String text = "";
        int state = -1;
        int index = 0;
        char next;
        decodeLoop:
        while (true) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            int pos = 0;
            while (true) {
                if (length <= pos) {
                    text = (new String(chars)).intern();
                    // The default branch (state -1) stores entry 0; each case then stores at index
                    // and moves index and state forward, and state 42 stores entry 42 and leaves
                    // the loop, so all 43 entries are set.
                    switch (state) {
                        case 0:
                            decoded[index] = text;
                            next = 1;
                            text = "";
                            state = 1;
                            index = next;
                            continue decodeLoop;
                        case 1:
                            decoded[index] = text;
                            next = 2;
                            text = "";
                            state = 2;
                            index = next;
                            continue decodeLoop;
                        case 2:
                            decoded[index] = text;
                            next = 3;
                            text = "";
                            state = 3;
                            index = next;
                            continue decodeLoop;
                        case 3:
                            decoded[index] = text;
                            next = 4;
                            text = "";
                            state = 4;
                            index = next;
                            continue decodeLoop;
                        case 4:
                            decoded[index] = text;
                            next = 5;
                            text = "";
                            state = 5;
                            index = next;
                            continue decodeLoop;
                        case 5:
                            decoded[index] = text;
                            next = 6;
                            text = "";
                            state = 6;
                            index = next;
                            continue decodeLoop;
                        case 6:
                            decoded[index] = text;
                            next = 7;
                            text = "";
                            state = 7;
                            index = next;
                            continue decodeLoop;
                        case 7:
                            decoded[index] = text;
                            next = 8;
                            text = "";
                            state = 8;
                            index = next;
                            continue decodeLoop;
                        case 8:
                            decoded[index] = text;
                            next = 9;
                            text = "";
                            state = 9;
                            index = next;
                            continue decodeLoop;
                        case 9:
                            decoded[index] = text;
                            next = 10;
                            text = "";
                            state = 10;
                            index = next;
                            continue decodeLoop;
                        case 10:
                            decoded[index] = text;
                            next = 11;
                            text = "";
                            state = 11;
                            index = next;
                            continue decodeLoop;
                        case 11:
                            decoded[index] = text;
                            next = 12;
                            text = "";
                            state = 12;
                            index = next;
                            continue decodeLoop;
                        case 12:
                            decoded[index] = text;
                            next = 13;
                            text = "";
                            state = 13;
                            index = next;
                            continue decodeLoop;
                        case 13:
                            decoded[index] = text;
                            next = 14;
                            text = "";
                            state = 14;
                            index = next;
                            continue decodeLoop;
                        case 14:
                            decoded[index] = text;
                            next = 15;
                            text = "";
                            state = 15;
                            index = next;
                            continue decodeLoop;
                        case 15:
                            decoded[index] = text;
                            next = 16;
                            text = "";
                            state = 16;
                            index = next;
                            continue decodeLoop;
                        case 16:
                            decoded[index] = text;
                            next = 17;
                            text = "";
                            state = 17;
                            index = next;
                            continue decodeLoop;
                        case 17:
                            decoded[index] = text;
                            next = 18;
                            text = "";
                            state = 18;
                            index = next;
                            continue decodeLoop;
                        case 18:
                            decoded[index] = text;
                            next = 19;
                            text = "";
                            state = 19;
                            index = next;
                            continue decodeLoop;
                        case 19:
                            decoded[index] = text;
                            next = 20;
                            text = "";
                            state = 20;
                            index = next;
                            continue decodeLoop;
                        case 20:
                            decoded[index] = text;
                            next = 21;
                            text = "";
                            state = 21;
                            index = next;
                            continue decodeLoop;
                        case 21:
                            decoded[index] = text;
                            next = 22;
                            text = "";
                            state = 22;
                            index = next;
                            continue decodeLoop;
                        case 22:
                            decoded[index] = text;
                            next = 23;
                            text = "";
                            state = 23;
                            index = next;
                            continue decodeLoop;
                        case 23:
                            decoded[index] = text;
                            next = 24;
                            text = "";
                            state = 24;
                            index = next;
                            continue decodeLoop;
                        case 24:
                            decoded[index] = text;
                            next = 25;
                            text = "";
                            state = 25;
                            index = next;
                            continue decodeLoop;
                        case 25:
                            decoded[index] = text;
                            next = 26;
                            text = "";
                            state = 26;
                            index = next;
                            continue decodeLoop;
                        case 26:
                            decoded[index] = text;
                            next = 27;
                            text = "";
                            state = 27;
                            index = next;
                            continue decodeLoop;
                        case 27:
                            decoded[index] = text;
                            next = 28;
                            text = "";
                            state = 28;
                            index = next;
                            continue decodeLoop;
                        case 28:
                            decoded[index] = text;
                            next = 29;
                            text = "";
                            state = 29;
                            index = next;
                            continue decodeLoop;
                        case 29:
                            decoded[index] = text;
                            next = 30;
                            text = "";
                            state = 30;
                            index = next;
                            continue decodeLoop;
                        case 30:
                            decoded[index] = text;
                            next = 31;
                            text = "";
                            state = 31;
                            index = next;
                            continue decodeLoop;
                        case 31:
                            decoded[index] = text;
                            next = 32;
                            text = "";
                            state = 32;
                            index = next;
                            continue decodeLoop;
                        case 32:
                            decoded[index] = text;
                            next = 33;
                            text = "";
                            state = 33;
                            index = next;
                            continue decodeLoop;
                        case 33:
                            decoded[index] = text;
                            next = 34;
                            text = "";
                            state = 34;
                            index = next;
                            continue decodeLoop;
                        case 34:
                            decoded[index] = text;
                            next = 35;
                            text = "";
                            state = 35;
                            index = next;
                            continue decodeLoop;
                        case 35:
                            decoded[index] = text;
                            next = 36;
                            text = "";
                            state = 36;
                            index = next;
                            continue decodeLoop;
                        case 36:
                            decoded[index] = text;
                            next = 37;
                            text = "";
                            state = 37;
                            index = next;
                            continue decodeLoop;
                        case 37:
                            decoded[index] = text;
                            next = 38;
                            text = "";
                            state = 38;
                            index = next;
                            continue decodeLoop;
                        case 38:
                            decoded[index] = text;
                            next = 39;
                            text = "";
                            state = 39;
                            index = next;
                            continue decodeLoop;
                        case 39:
                            decoded[index] = text;
                            next = 40;
                            text = "";
                            state = 40;
                            index = next;
                            continue decodeLoop;
                        case 40:
                            decoded[index] = text;
                            next = 41;
                            text = "";
                            state = 41;
                            index = next;
                            continue decodeLoop;
                        case 41:
                            decoded[index] = text;
                            next = 42;
                            text = "";
                            state = 42;
                            index = next;
                            continue decodeLoop;
                        case 42:
                            decoded[index] = text;
                            break decodeLoop;
                        default:
                            decoded[index] = text;
                            next = 1;
                            text = "";
                            state = 0;
                            index = next;
                            continue decodeLoop;
                    }
                }

                char ch = chars[pos];
                // No case matches pos % 5 == 4, so that position keeps this default key.
                char key = 32;
                switch (pos % 5) {
                    case 0:
                        key = 24;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 26;
                        break;
                    case 3:
                        key = 13;
                }

                chars[pos] = (char) (ch ^ key);
                ++pos;
            }
        }
        // Assigned only after the loop ends, so the final field holds the completed table.
        strings = decoded;
    }
}
