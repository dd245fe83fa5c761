/*
 * Estimates a device's position from Wi-Fi scans by matching scanned MAC addresses to known
 * access-point coordinates and blending the matches into one point. doInitialize resolves the
 * tracked target from a constructor-supplied or configured MAC, picks a measurement source,
 * obtains an access-point source from the reloading locator, registers configuration listeners and
 * builds the PositionUpdater that receives positions. computeWeightedPosition refreshes the
 * MAC-to-access-point map around the current position, drops spatial outliers, then weights the
 * remaining points by how close their RSSI is to a reference reading. updatePosition stores each
 * outcome in currentPosition and lastPosition and pushes it to the updater, while doStart and
 * doStop run a PositionRefreshTask thread and the measurement source.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.data.PackProcessor;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position2D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.PositionSource;
import org.cyvadex.ios.nav.ref.AccessPoint;
import org.cyvadex.ios.nav.ref.locator.NavigatorUnit;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.nav.ref.locator.reloading.AccessPointLocator;
import org.cyvadex.ios.nav.ref.locator.reloading.ContentCube;
import org.cyvadex.ios.nav.ref.locator.reloading.FirstPositionMacNameContent;
import org.cyvadex.ios.nav.ref.locator.reloading.ReloadingLocator;
import org.cyvadex.ios.nav.ref.locator.rpbased.RpBasedLocator;

/**
 * Serves as both provider and estimator, and shares all state through public mutable fields:
 * updatePosition writes currentPosition and lastPosition, which getPosition, averageOf and
 * getPosition2 read back.
 */
public class MacPositionNavigator extends RefCountedStartable implements PositionProvider, PositionEstimator {

    public static boolean flag;
    /**
     * Created lazily by getNavigator with the no-argument constructor, so that instance takes its
     * target MAC from configuration.
     */
    public static MacPositionNavigator instance;
    public static final String[] strings;
    public static final Logger log;
    /**
     * Maps a MAC address to its access point; computeWeightedPosition and locate replace the whole
     * map, and a null map makes every lookup miss.
     */
    public Map<Long, AccessPoint> accessPoints;
    /**
     * The value -1 means no MAC was given, and initTarget then reads one from configuration.
     */
    public final long configuredMac;
    public Position3D currentPosition;
    public Position3D defaultPosition;
    public Position3D lastPosition;
    /**
     * Set when a scan with more than three MACs yields no usable weight; while it stays set,
     * lastWarnTime keeps the start of that no-signal run.
     */
    public boolean noSignal;
    public PositionUpdater locatorSession;
    public WifiPositioner measurementSource;
    public TypedRecord navTarget;
    public NavigatorUnit navigatorUnit;
    public ReloadingLocator reloadingLocator;
    public AccessPointLocator reloadingSource;
    /**
     * A candidate whose RSSI differs from the reference by this amount or more gets zero weight;
     * with the default 100, only differences below 100 count.
     */
    public float rssiThreshold = 100.0F;
    public PositionSource positionEngine;
    public long lastWarnTime;
    /**
     * waitRemaining pads each cycle out to this many milliseconds.
     */
    public long minCycleMillis = 5000L;
    /**
     * Added to the RSSI difference before inverting so the weight stays finite at difference zero:
     * with 5, a difference of 0 gives weight 1/(5/10) = 2 and a difference of 15 gives 1/(20/10) =
     * 0.5.
     */
    public float smoothing = 5.0F;
    public Thread thread;
    public PositionRefreshTask worker;

    public MacPositionNavigator() {
        this.configuredMac = -1L;
    }

    public MacPositionNavigator(long mac) {
        this.configuredMac = mac;
    }

    public static Logger getLog() {
        return log;
    }

    /**
     * Returns null when the map is unset, the key is absent, or the key maps to null, so callers
     * only need one null check.
     */
    private Position3D findAccessPoint(Long mac) {
        Map<Long, AccessPoint> map = this.accessPoints;
        if (map != null && map.containsKey(mac)) {
            AccessPoint pos = this.accessPoints.get(mac);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    public static Position3D getCurrentPosition(MacPositionNavigator self) {
        return self.currentPosition;
    }

    public static Position3D getDefaultPosition(MacPositionNavigator self) {
        return self.defaultPosition;
    }

    public static float getSmoothing(MacPositionNavigator self) {
        return self.smoothing;
    }

    public static PositionSource getPositionEngine(MacPositionNavigator self) {
        return self.positionEngine;
    }

    public static WifiPositioner getMeasurementSource(MacPositionNavigator self) {
        return self.measurementSource;
    }

    public static Position3D getLastPosition(MacPositionNavigator self) {
        return self.lastPosition;
    }

    /**
     * With a given position, marks a copy valid and reloads access points around it; with none,
     * seeds the reload from a fresh scan via locateByMacScan. getPosition then produces the
     * result, and updatePosition publishes it, or defaultPosition when it is null.
     */
    private Position3D locate(Position3D initial) {
        Position3D pos = null;
        if (initial != null) {
            if (this.reloadingSource != null) {
                if (initial.site != Site.empty()) {
                    pos = new Position3D(initial);
                    pos.valid = true;
                }
                // When the initial position carries the empty site, pos is still null here, so the
                // source is asked for access points with no position.
                this.accessPoints = this.reloadingSource.getAccessPoints(pos);
            }
        } else if (this.reloadingSource != null) {
            pos = locateByMacScan(this.measurementSource.fetchPack(true));
            if (pos != null) {
                System.out.println(new StringBuilder(strings[24]).append(pos).toString());
                // locateByMacScan returns an empty-site position when the scan is null or no MAC
                // matched; that case publishes the default position and returns null without
                // calling getPosition.
                if (pos.site == Site.empty()) {
                    updatePosition(this.defaultPosition);
                    return null;
                }
                this.accessPoints = this.reloadingSource.getAccessPoints(pos);
            } else {
                // A null from locateByMacScan means the source had no cube, so access points are
                // requested with no position.
                this.accessPoints = this.reloadingSource.getAccessPoints(null);
            }
        }
        Position3D result = getPosition();
        if (result != null) {
            updatePosition(result);
        } else {
            updatePosition(this.defaultPosition);
        }
        return result;
    }

    public static MacPositionNavigator create(long key) {
        return new MacPositionNavigator(key);
    }

    public static void setCurrentPosition(MacPositionNavigator self, Position3D pos) {
        self.currentPosition = pos;
    }

    public static void setMinCycleMillis(MacPositionNavigator self, long cycle) {
        self.minCycleMillis = cycle;
    }

    public static void setSmoothing(MacPositionNavigator self, float val) {
        self.smoothing = val;
    }

    public static void setRssiThreshold(MacPositionNavigator self, float thresh) {
        self.rssiThreshold = thresh;
    }

    public static void setPositionEngine(MacPositionNavigator self, PositionSource engine) {
        self.positionEngine = engine;
    }

    public static MacPositionNavigator getNavigator() {
        if (instance == null) {
            instance = new MacPositionNavigator();
        }
        return instance;
    }

    @Override
    public boolean accepts(FixListener session) {
        return this.locatorSession.addListener(session);
    }

    @Override
    public void register(FixListener session) {
        this.locatorSession.removeListener(session);
    }

    @Override
    public Position3D updateWith(Position3D pos) {
        return locate(pos);
    }

    @Override
    public TypedRecord getKey() {
        return this.navTarget;
    }

    /**
     * Hands out a copy of lastPosition marked invalid and also stores that copy as lastPosition,
     * so later reads see valid=false while the earlier object, which may still be currentPosition,
     * keeps its flag.
     */
    @Override
    public Position3D getPosition2() {
        Position3D pos = this.lastPosition;
        if (pos == null) {
            return null;
        }
        this.lastPosition = new Position3D(pos);
        this.lastPosition.valid = false;
        return this.lastPosition;
    }

    /**
     * Walks the scanned MACs in pack order, finds a tile range [range[0], range[1]) containing
     * each one, and searches the points of tile range[2] for an exact MAC match. For a range {100,
     * 200, 7}, MAC 150 is looked up among tile 7's points. The first match is stamped with the
     * current site and returned as valid.
     */
    public Position3D locateByMacScan(MeasurementPack pack) {
        if (pack == null) {
            return new Position3D(Site.empty());
        }
        // Here the caller's pack itself is passed to the processor, while computeWeightedPosition
        // processes a copy.
        PackProcessor.process(pack);
        if (this.reloadingSource != null) {
            ContentCube cube = this.reloadingSource.getCube();
            if (cube == null) {
                return null;
            }
            // The cast requires the cube's handler to be a FirstPositionMacNameContent; any other
            // handler type throws ClassCastException.
            FirstPositionMacNameContent tiledContentHandler = (FirstPositionMacNameContent) cube.getTiledContentHandler();
            long[][] ranges = tiledContentHandler.getRanges();
            for (long mac : pack.MAC) {
                for (long[] range : ranges) {
                    if (mac >= range[0] && mac < range[1]) {
                        List points = tiledContentHandler.getPoints(range[2]);
                        for (int i = 0; i < points.size(); i++) {
                            AccessPoint pos = (AccessPoint) points.get(i);
                            if (mac == pos.getMac()) {
                                pos.site = ModelGlobals.LocationRing.getSite();
                                pos.valid = true;
                                return pos;
                            }
                        }
                    }
                }
            }
        }
        // Also reached when no reloading source is set, so the caller sees "no match" rather than
        // null.
        return new Position3D(Site.empty());
    }

    /**
     * Sleeps for what is left of minCycleMillis since start: a 1200 ms cycle with the default 5000
     * sleeps 3800 ms, and an overrun cycle sleeps 0 ms. An interrupt is only logged, and
     * Thread.sleep has already cleared the interrupt flag when it throws.
     */
    public void waitRemaining(long start) {
        long duration = System.currentTimeMillis() - start;
        try {
            Thread.sleep(Math.max(0L, this.minCycleMillis - duration));
        } catch (InterruptedException e) {
            log.warn(e);
        }
    }

    @Override
    public void reset() {
        tryStart();
        // Rebuilds the updater with the current target, position and site, carrying over the old
        // updater's listeners; locatorSession must already exist or getListeners throws.
        this.locatorSession = new PositionUpdater(this, this.navTarget, this.currentPosition, ModelGlobals.LocationRing.getSite(), this.locatorSession.getListeners());
        if (isStarted()) {
            this.locatorSession.setForceUpdate(true);
        }
        this.locatorSession.startUpdates();
    }

    @Override
    public void tryStart() {
        PositionUpdater session = this.locatorSession;
        if (session != null) {
            session.stopUpdates();
        }
    }

    /**
     * A null estimate keeps the last known position, marks it invalid and makes it current, and
     * leaves currentPosition unchanged if there is none. A real estimate gets the current site and
     * becomes both current and last as the same object. Either way the updater is told, so
     * locatorSession must be set.
     */
    public void updatePosition(Position3D pos) {
        if (pos == null) {
            Position3D previous = this.lastPosition;
            if (previous != null) {
                previous.valid = false;
                this.currentPosition = previous;
            }
        } else {
            pos.site = ModelGlobals.LocationRing.getSite();
            this.currentPosition = pos;
            this.lastPosition = this.currentPosition;
        }
        this.locatorSession.setPosition(this.currentPosition);
    }

    @Override
    public void doShutdown() {
        PositionUpdater session = this.locatorSession;
        if (session != null) {
            session.stopUpdates();
        }
    }

    @Override
    public void stop2() {
        PositionSource source = this.positionEngine;
        if (source != null) {
            source.reset();
        }
    }

    @Override
    public boolean doStart() {
        // navTarget must have been set by a successful doInitialize, since the thread name appends
        // the target's stored MAC.
        this.worker = new PositionRefreshTask(this);
        PositionRefreshTask.setStopRequested(this.worker, false);
        this.thread = new Thread(this.worker, new StringBuilder(strings[10]).append(this.navTarget.loadLong()).toString());
        this.thread.start();
        // The measurement source is started and stopped here only when no NavigatorUnit was found
        // in the registry.
        if (this.navigatorUnit == null && this.measurementSource != null) {
            this.measurementSource.start();
        }
        PositionUpdater session = this.locatorSession;
        if (session != null) {
            session.setForceUpdate(true);
        }
        return super.doStart();
    }

    @Override
    public void doStop() {
        PositionRefreshTask refreshTask = this.worker;
        if (refreshTask != null) {
            PositionRefreshTask.setStopRequested(refreshTask, true);
        }
        if (this.navigatorUnit == null && this.measurementSource != null) {
            this.measurementSource.stop();
        }
        PositionUpdater session = this.locatorSession;
        if (session != null) {
            session.setForceUpdate(false);
        }
        // Waits up to 10 seconds for the refresh thread to end after its stop flag was set.
        onUpdate(10000L);
    }

    /**
     * Joins the refresh thread for at most millis; Thread.join treats 0 as waiting with no limit.
     * An interrupt is logged only at trace level and the wait ends early.
     */
    @Override
    public void onUpdate(long millis) {
        if (this.thread != null) {
            try {
                this.thread.join(millis);
            } catch (InterruptedException e) {
                if (log.isTraceEnabled()) {
                    log.trace(new StringBuilder(strings[8]).append(this.thread.getName()).append(strings[9]).toString());
                }
            }
        }
    }

    @Override
    public boolean doInitialize() {
        this.currentPosition = new Position3D(ModelGlobals.LocationRing.getSite());
        this.defaultPosition = new Position3D(Site.empty());
        if (!initTarget()) {
            log.error(strings[15]);
            return false;
        }
        // Boolean.valueOf is true only for the text "true" in any letter case; any other value
        // picks the WifiPositioner from the registry.
        if (Boolean.valueOf(ConfigManager.store.getOrDefault(strings[18], Keys.FALSE_TEXT)).booleanValue()) {
            this.measurementSource = RpBasedLocator.getInstance().getDevice(this.navTarget.loadLong());
        } else {
            this.measurementSource = (WifiPositioner) RegistryHub.find(WifiPositioner.class);
        }
        if (this.measurementSource == null) {
            log.error(strings[17]);
            return false;
        }
        this.reloadingLocator = (ReloadingLocator) RegistryHub.find(ReloadingLocator.class);
        ReloadingLocator locator = this.reloadingLocator;
        if (locator != null) {
            this.reloadingSource = locator.tryStart();
            ConfigManager.store.putChecked(strings[11], strings[20], new IntervalConfigListener(this));
            ConfigManager.store.putChecked(strings[19], strings[16], new SourceConfigListener(this));
            ConfigManager.store.putChecked(strings[22], strings[23], new ThresholdListener(this));
            ConfigManager.store.putChecked(strings[13], "", new ThresholdConfigListener(this));
            ConfigManager.store.putChecked(strings[14], strings[12], new ReloadListener(this));
            // The first updater starts with an empty listener list; reset later carries that list
            // over.
            this.locatorSession = new PositionUpdater(this, this.navTarget, this.currentPosition, ModelGlobals.LocationRing.getSite(), new ArrayList<>());
            this.navigatorUnit = (NavigatorUnit) RegistryHub.find(NavigatorUnit.class);
            // When a NavigatorUnit is registered, updates are not started here.
            if (this.navigatorUnit == null) {
                this.locatorSession.startUpdates();
            }
            return true;
        }
        log.error(strings[21]);
        return false;
    }

    /**
     * A constructor-supplied MAC wins; otherwise the configured text is parsed, and a parse
     * failure or a value of -1 fails initialization. The handle key is the hash of a prefix plus
     * the MAC text, so the same MAC always maps to the same key.
     */
    private boolean initTarget() {
        long mac = this.configuredMac;
        if (mac == -1) {
            try {
                mac = Long.valueOf(ConfigManager.store.getOrDefault(strings[5], strings[3]));
            } catch (NumberFormatException e) {
                log.error(strings[1]);
                return false;
            }
        }
        if (mac == -1) {
            return false;
        }
        // Tags the handle with the fixed name and code entries and stores the MAC, which doStart
        // later appends to the refresh thread's name.
        this.navTarget = HandlePool.getHandleOfKind(new StringBuilder(strings[4]).append(mac).toString().hashCode(), Kind3.variantB);
        this.navTarget.setName(strings[0]);
        this.navTarget.setCode(strings[2]);
        this.navTarget.storeLong(mac);
        this.navTarget.storeString(strings[0]);
        return true;
    }

    @Override
    public Position3D averageOf(Object[] params) {
        if (params != null) {
            MeasurementPack pack;
            try {
                pack = (MeasurementPack) params[0];
            } catch (ClassCastException e) {
                return null;
            }
            Position3D pos = computeWeightedPosition(pack);
            updatePosition(pos);
            return pos;
        }
        Position3D pos = computeWeightedPosition(this.measurementSource.fetchPack(true));
        updatePosition(pos);
        if (pos == null) {
            return this.lastPosition;
        }
        return this.currentPosition;
    }

    @Override
    public void setFixes(List<FixListener> receivers) {
        // Reconfigures the existing updater in place with the given receivers, rather than
        // building a new one as reset does.
        this.locatorSession.reconfigure(this.navTarget, this.currentPosition, ModelGlobals.LocationRing.getSite(), receivers);
    }

    @Override
    public List<FixListener> getFixes() {
        return this.locatorSession.getListeners();
    }

    @Override
    public Position3D getPosition() {
        if (isStarted()) {
            if (this.currentPosition == null) {
                Position3D pos = this.lastPosition;
                if (pos != null) {
                    pos.valid = false;
                } else {
                    pos = this.defaultPosition;
                }
                this.currentPosition = pos;
            }
            this.currentPosition.site = ModelGlobals.LocationRing.getSite();
            log.info(this.currentPosition.toString());
            return new Position3D(this.currentPosition);
        }
        Position3D pos2 = computeWeightedPosition(this.measurementSource.fetchPack(true));
        if (pos2 == null) {
            return null;
        }
        updatePosition(pos2);
        log.info(pos2.toString());
        return new Position3D(pos2);
    }

    public Position3D computeWeightedPosition(MeasurementPack pack) {
        try {
            if (this.reloadingSource != null) {
                if (this.currentPosition != null) {
                    // A valid current position narrows the access-point reload to its
                    // surroundings; an invalid one asks for access points with no position.
                    this.accessPoints = this.currentPosition.valid
                            ? this.reloadingSource.getAccessPoints(new Position3D(this.currentPosition))
                            : this.reloadingSource.getAccessPoints(null);
                }
                if (this.accessPoints == null) {
                    return null;
                }
            }
            if (pack == null) {
                return null;
            }
            // Works on a copy so processing does not alter the caller's pack, and candidates,
            // weights and copy.RSSI all share copy.MAC's indexing.
            MeasurementPack copy = new MeasurementPack(pack);
            PackProcessor.process(copy);
            Position3D[] candidates = new Position3D[copy.MAC.length];
            float[] weights = new float[copy.MAC.length];
            if (copy.MAC.length > 0) {
                for (int i = 0; i < copy.MAC.length; i++) {
                    Position3D point = findAccessPoint(new Long(copy.MAC[i]));
                    if (point == null) {
                        candidates[i] = null;
                        weights[i] = 0.0F;
                    } else {
                        candidates[i] = point;
                    }
                }
                // Drop the candidate farthest from the mean until all lie within 250 units
                int outlier = -1;
                // Uses Manhattan distance from the mean of the remaining candidates. For points
                // (0,0), (10,0) and (1000,0) the mean x is about 336.7, so (1000,0) at about 663.3
                // is dropped; the next pass has mean (5,0) with distances of 5, and the loop
                // stops. The loop also ends when every candidate is gone, because maxDistance
                // stays 0.
                while (true) {
                    int length = candidates.length;
                    int count = 0;
                    float meanX = 0.0F;
                    float meanY = 0.0F;
                    for (int i = 0; i < length; i++) {
                        Position2D candidate = candidates[i];
                        if (candidate != null) {
                            meanX += candidate.x;
                            meanY += candidate.y;
                            count++;
                        }
                    }
                    if (count > 0) {
                        float divisor = count;
                        meanX /= divisor;
                        meanY /= divisor;
                    }
                    float maxDistance = 0.0F;
                    for (int i = 0; i < candidates.length; i++) {
                        if (candidates[i] != null) {
                            float distance = Math.abs(candidates[i].x - meanX) + Math.abs(candidates[i].y - meanY);
                            if (distance > maxDistance) {
                                maxDistance = distance;
                                outlier = i;
                            }
                        }
                    }
                    if (!(maxDistance > 250.0F)) {
                        break;
                    }
                    candidates[outlier] = null;
                    outlier = 0;
                }
                // Weight each candidate by its RSSI distance to the first remaining one
                Position3D result = new Position3D(ModelGlobals.LocationRing.getSite());
                float totalWeight = 0.0F;
                int reference = -1;
                // The first surviving candidate is the RSSI reference and scores difference 0, so
                // it gets the largest weight, 10/smoothing. With RSSI -60 and -75 and smoothing 5,
                // the weights are 2 and 0.5, and the result is (2·p0 + 0.5·p1) / 2.5.
                for (int i = 0; i < candidates.length; i++) {
                    if (candidates[i] != null) {
                        if (reference <= -1) {
                            reference = i;
                        }
                        float difference = Math.abs(copy.RSSI[reference] - copy.RSSI[i]);
                        if (difference < this.rssiThreshold) {
                            if (weights[i] > 0.0F) {
                                weights[i] *= 1.0F / ((difference + this.smoothing) / 10.0F);
                            } else {
                                weights[i] = 1.0F / ((difference + this.smoothing) / 10.0F);
                            }
                        } else {
                            weights[i] = 0.0F;
                        }
                        totalWeight += weights[i];
                        result.x += weights[i] * candidates[i].x;
                        result.y += weights[i] * candidates[i].y;
                        result.z += weights[i] * candidates[i].z;
                    }
                }
                // Dividing by the summed weight turns the accumulated sums into a weighted mean of
                // x, y and z.
                if (totalWeight > 0.0F) {
                    result.x /= totalWeight;
                    result.y /= totalWeight;
                    result.z /= totalWeight;
                    result.valid = true;
                    result.site = ModelGlobals.LocationRing.getSite();
                    this.noSignal = false;
                    return result;
                }
                // Scans with three or fewer MACs return null quietly and clear the no-signal
                // state.
                if (copy.MAC.length <= 3) {
                    this.noSignal = false;
                    return null;
                }
                // The first empty result of a run stamps lastWarnTime. Once a run has lasted more
                // than 20 000 ms the configuration event fires and the timer restarts, so it
                // repeats about every 20 s until a result clears noSignal.
                if (!this.noSignal) {
                    this.lastWarnTime = System.currentTimeMillis();
                }
                this.noSignal = true;
                if (System.currentTimeMillis() - this.lastWarnTime > 20000L) {
                    ConfigManager.store.trigger(strings[6]);
                    this.lastWarnTime = System.currentTimeMillis();
                }
                return null;
            }
            // An empty scan returns null without touching the no-signal state.
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error(strings[7]);
            return null;
        }
    }

    static {
        // Decode the XOR-masked message table
        String[] decoded = new String[25];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int position = i % 5;
                chars[i] = (char) (chars[i] ^ (position != 0 ? position != 1 ? position != 2 ? position != 3 ? 37 : 23 : 44 : 68 : 126));
            }
            decoded[index] = new String(chars).intern();
        }
        // Entries in this table serve as log messages, configuration keys and defaults, the thread
        // name prefix, and the target's name and code, always by fixed index.
        strings = decoded;
        log = Logger.getLogger(MacPositionNavigator.class);
    }
}
