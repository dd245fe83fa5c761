/*
 * Routes position fixes from a named locator source into GPS and RP handling, and republishes the
 * source's latest position with blend weights attached. resolve() looks at the blend weights on an
 * incoming fix and parks it in either gpsPosition or rpPosition, under that kind's lock. The
 * runloop then calls refresh(), which forwards each parked fix to the provider once as an event,
 * and getPosition(), which reads the provider's last position back and attaches weights built from
 * provider settings. doInitialize() must run first: it resolves the attribute keys, opens the
 * session record and picks either the WifiPositioner or the SensorRecorder as the data feed.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Clock;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.app.nav.PositionListener;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.SiteLocalData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.ref.locator.rpbased.Candidate;
import org.cyvadex.ios.nav.tool.SensorRecorder;

/**
 * Provides locator interface that combines input from various reference providers, currently GPS and RP supported.
 */
public final class ReferenceLocator extends LocatorBase {
  /**
   * Lazily created shared instance returned by getInstance(); stays null until that method is
   * first called.
   */
  public static ReferenceLocator instance = null;

  /** Incremented after initialization while the service instance count is non-zero. */
  public static int instances;

  /**
   * Holds the 39 text constants used as config keys, attribute names, log fragments and lock
   * objects; filled once by the static block below before any other member is used.
   */
  public static final String[] strings = new String[39];
  
  static {
    {
      // i is the state that picks the next slot and j is the slot being written; starting at -1
      // sends the first pass to the default branch, which fills slot 0.
      int i = -1,  j = 0;
      String string = "";
      // Each pass transforms the current string and stores it in slot j; the loop ends once slot
      // 38 has been written and j reaches 39.
      while (true) {
        char[] chars = string.toCharArray();
        int val = chars.length;
        for (int k = 0; k < val; k++) {
          char ch = chars[k];
          // The key for a character depends on its index modulo 5, so index 7 uses the third key,
          // the same one as index 2.
          switch (k % 5) {
          case 0: ch ^= 118; break;
          case 1: ch ^= 115; break;
          case 2: ch ^= 81; break;
          case 3: ch ^= 117; break;
          default: ch ^= 93; break;
          }
          chars[k] = ch;
        }
        // Interning makes slots with equal text the same object, which matters because some slots
        // serve as synchronized locks.
        string = new String(chars).intern();
        // Slots are filled strictly in order 0, 1, 2, …, 38, each exactly once: state i writes
        // slot i+1 and then advances i and j by one.
        switch (i) {
        case 0: strings[j] = string; string = ""; i = 1; j = 2; break;
        case 1: strings[j] = string; string = ""; i = 2; j = 3; break;
        case 2: strings[j] = string; string = ""; i = 3; j = 4; break;
        case 3: strings[j] = string; string = ""; i = 4; j = 5; break;
        case 4: strings[j] = string; string = ""; i = 5; j = 6; break;
        case 5: strings[j] = string; string = ""; i = 6; j = 7; break;
        case 6: strings[j] = string; string = ""; i = 7; j = 8; break;
        case 7: strings[j] = string; string = ""; i = 8; j = 9; break;
        case 8: strings[j] = string; string = ""; i = 9; j = 10; break;
        case 9: strings[j] = string; string = ""; i = 10; j = 11; break;
        case 10: strings[j] = string; string = ""; i = 11; j = 12; break;
        case 11: strings[j] = string; string = ""; i = 12; j = 13; break;
        case 12: strings[j] = string; string = ""; i = 13; j = 14; break;
        case 13: strings[j] = string; string = ""; i = 14; j = 15; break;
        case 14: strings[j] = string; string = ""; i = 15; j = 16; break;
        case 15: strings[j] = string; string = ""; i = 16; j = 17; break;
        case 16: strings[j] = string; string = ""; i = 17; j = 18; break;
        case 17: strings[j] = string; string = ""; i = 18; j = 19; break;
        case 18: strings[j] = string; string = ""; i = 19; j = 20; break;
        case 19: strings[j] = string; string = ""; i = 20; j = 21; break;
        case 20: strings[j] = string; string = ""; i = 21; j = 22; break;
        case 21: strings[j] = string; string = ""; i = 22; j = 23; break;
        case 22: strings[j] = string; string = ""; i = 23; j = 24; break;
        case 23: strings[j] = string; string = ""; i = 24; j = 25; break;
        case 24: strings[j] = string; string = ""; i = 25; j = 26; break;
        case 25: strings[j] = string; string = ""; i = 26; j = 27; break;
        case 26: strings[j] = string; string = ""; i = 27; j = 28; break;
        case 27: strings[j] = string; string = ""; i = 28; j = 29; break;
        case 28: strings[j] = string; string = ""; i = 29; j = 30; break;
        case 29: strings[j] = string; string = ""; i = 30; j = 31; break;
        case 30: strings[j] = string; string = ""; i = 31; j = 32; break;
        case 31: strings[j] = string; string = ""; i = 32; j = 33; break;
        case 32: strings[j] = string; string = ""; i = 33; j = 34; break;
        case 33: strings[j] = string; string = ""; i = 34; j = 35; break;
        case 34: strings[j] = string; string = ""; i = 35; j = 36; break;
        case 35: strings[j] = string; string = ""; i = 36; j = 37; break;
        case 36: strings[j] = string; string = ""; i = 37; j = 38; break;
        // Last state: writes slot 38 and bumps j to 39, which trips the exit check below without
        // resetting the string.
        case 37: strings[j] = string; j++; break;
        default: strings[j] = string; string = ""; i = 0; j = 1; break;
        }
        if (j == 39) {
          break;
        }
      }
    }
  }

  /** Logger instance. */
  public static final Logger log = Logger.getLogger(ReferenceLocator.class);

  /** Position attribute key by which blend weights are mapped. */
  public Profile positionKey;

  /** Position attribute key by which gps fix info is mapped. */
  public Profile gpsSource;

  /** Position attribute key by which rp candidates are mapped. */
  public Profile rpSource;

  /** Position attribute key by which error/signal values are mapped. */
  public Profile signalSource;

  /** Last received position fix containing rp based value. */
  public Position3D rpPosition;

  /** Last processed rp fix position. */
  public Position3D lastRpPosition;

  /** Last received position fix containing gps based value. */
  public Position3D gpsPosition;

  /** Last processed gps fix position. */
  public Position3D lastGpsPosition;

  /** Service providing access to samples data, acquired by device.  */
  public SensorRecorder toolService;

  /* identifies session for provider */
  public TypedRecord session;

  /** Weight key of rp based fixes. */
  public TypedRecord firstKey;

  /** Weight key of gps based fixes. */
  public TypedRecord secondKey;

  /** Tool processing samples to fixes, and providing them out via registered listeners. */
  public LocatorSource provider;

  /** Device data tracker. */
  public DataDispatcher tracker;

  /** Flag defines whether positions are also passed to the file writer. */
  public boolean publish;

  /** Provider name, to be used for processing. */
  public String providerName = strings[4];

  /** Flag defines whether the device is used instead of the tool service. */
  public boolean deviceEnabled;

  /** Device providing extended measurement packs. */
  public WifiPositioner device;

  /**
   * Constructor that instantiates an instance.
   */
  public ReferenceLocator() {
    // An id of -1 makes initSession() read the session id from configuration instead of using this
    // value.
    id = -1;
  }

  public static LocatorSource getProvider(ReferenceLocator locator) {
    return locator.provider;
  }

  public static ReferenceLocator of(long id) {
    return new ReferenceLocator(id);
  }

  public ReferenceLocator(long id) {
    this.id = id;
  }

  /**
   * Set interval for location updated.
   */
  public static void setTimeout(ReferenceLocator locator, long timeoutTime) {
    // timeoutMs sets the pacing interval of each runloop cycle.
    locator.timeoutMs = timeoutTime;
  }

  /**
   * Gets singleton instance.
   * 
   * @return the singleton instance
   */
  public static ReferenceLocator getInstance() {
    if (instance == null) {
      instance = new ReferenceLocator();
    }
    return instance;
  }

  public static void setProviderName(ReferenceLocator locator, String providerName) {
    locator.providerName = providerName;
  }

  public static void setProvider(ReferenceLocator locator, LocatorSource provider) {
    locator.provider = provider;
  }

  public static void setPublish(ReferenceLocator locator, boolean doPublish) {
    locator.publish = doPublish;
  }

  public static boolean isPublish(ReferenceLocator locator) {
    return locator.publish;
  }

  /**
   *  Processes gps location fix value.
   */
  private void handleGpsFix() {
    // All reads and writes of gpsPosition take this lock, and resolve() takes it when storing, so
    // a fix cannot be swapped mid-processing.
    synchronized (strings[0]) {
      if (gpsPosition == null
          || gpsPosition.attributes == null
          || !gpsPosition.valid) {
        return;
      }

      // An identity check keeps the same fix object from being sent twice when no new GPS fix
      // arrived between refresh cycles.
      if (lastGpsPosition == gpsPosition) {
        return;
      }

      lastGpsPosition = gpsPosition;

      // The GPS payload sits on the fix under the gpsSource attribute; resolving the keys in
      // doInitialize() is a precondition.
      GPSData gpsData = (GPSData) gpsPosition.attributes.valueOf(gpsSource);
      if (gpsData != null) {
        log.info(strings[19] + gpsPosition.toString() + strings[18]
            + gpsData);

        provider.process(new GpsFixEvent(gpsData));

        // Clearing the field after dispatch makes later calls return at the null check until
        // resolve() stores a new fix; without payload the fix is kept, but the identity check
        // still blocks reprocessing.
        gpsPosition = null;
        return;
      }

      log.info(strings[19] + gpsPosition.toString());
    }
  }

  /**
   *  Processes the last rp based fix. Also creates additional events for further processing.
   */
  private void handleRpFix() {
    // Guards rpPosition with the lock that resolve() also uses when storing an RP fix.
    synchronized (strings[3]) {
      if (rpPosition == null
          || rpPosition.attributes == null
          || !rpPosition.valid) {
        return;
      }

      if (lastRpPosition == rpPosition) {
        return;
      }

      lastRpPosition = rpPosition;

      // Candidates are read before the signal branch may clear rpPosition, so they are still
      // forwarded below even after the fix itself was sent.
      Candidate[] candidates = (Candidate[]) rpPosition.attributes
          .valueOf(rpSource);

      Float signal = (Float) rpPosition.attributes.valueOf(signalSource);
      if (signal != null) {
        log.info(strings[11] + rpPosition.toString() + strings[12] + signal);
        // An RP fix is only sent to the provider when a signal value is attached; without one it
        // is just logged and left in place.
        provider.process(new RpFixEvent(rpPosition, signal));

        rpPosition = null;
      } else {
        log.info(strings[11] + rpPosition.toString());
      }

      // The candidate summary goes out independently of the signal check, so a fix can produce
      // zero, one or two events.
      if (candidates != null) {
        log.info(strings[13] + candidates.length);
        provider.process(new LocatorSummary(candidates));
      }
    }
  }

  /**
   * Handles different types of data (gps, rp etc).
   */
  public void refresh() {
    // Two phases: until both provider and tracker exist, each call tries to build them; afterwards
    // each call pulls device data, forwards pending fixes and calls provider.init().
    if (provider != null && tracker != null) {
      tracker.update();

      handleGpsFix();
      handleRpFix();

      provider.init();
      return;
    }

    // If the factory returns null for providerName, nothing else is set up and the next refresh
    // tries again.
    if (provider == null) {
      provider = LocatorFactory.create(providerName);
    }
    if (provider != null) {
      log.info(strings[17] + providerName + strings[15]);
      // The tracker binds the provider to exactly one data feed, chosen by deviceEnabled; a failed
      // bind is only logged, and the tracker is kept.
      tracker = new DataDispatcher(provider);

      if (deviceEnabled) {
        if (!tracker.setDevice(device)) {
          log.info(strings[16]);
        }
      } else if (!tracker.setTool(toolService)) {
        log.info(strings[16]);
      }

      // When publish is set, the shared file writer becomes a listener of the provider; this
      // happens only once, during the setup pass.
      if (publish) {
        provider.addListener(FileWriterThread.getInstance());
        log.info(strings[14]);
      }
    }
  }

  public static Logger getLog() {
    return log;
  }

  /**
   * Resolves any reference for a corresponding fix received from source.
   */
  @Override
  public Position3D resolve(Position3D position) {

    // A null position, or one without attributes, is returned unchanged and is not stored for
    // processing.
    if (position != null) {
      AttributeStore attributeStore = position.attributes;

      if (attributeStore != null) {

        BlendWeights weights = (BlendWeights) attributeStore
            .valueOf(positionKey);

        // A fix without blend weights cannot be classified, so it is logged and null is returned
        // to the caller.
        if (weights == null) {
          log.error(strings[1]);
          position = null;
        } else {
          // classify() also records which weight key belongs to RP or GPS; getPosition() later
          // reuses those keys.
          String result = classify(weights);

          // The stored fix is picked up by handleRpFix() or handleGpsFix() during the next
          // refresh.
          if (strings[3].equals(result)) {
            // it is rp

            synchronized (strings[3]) {
              rpPosition = position;
            }
          } else if (strings[0].equals(result)) {

            // it is gps

            synchronized (strings[0]) {
              gpsPosition = position;
            }
          } else {
            // Weights whose keys match neither kind cause the fix to be rejected with a null
            // result.
            log.error(strings[2]);
            position = null;
          }
        }
      }
    }

    return position;
  }

  /**
   * Classifies the reference value.
   */
  private String classify(BlendWeights weights) {
    // Returns on the first key whose code matches either kind, ignoring case, so with both present
    // the result depends on the set's iteration order.
    Set<TypedRecord> values = weights.getWeights().keySet();

    for (TypedRecord next : values) {
      String kind = next.getCode();

      if (strings[3].equalsIgnoreCase(kind)) {
        firstKey = next;
        return strings[3];
      }

      if (strings[0].equalsIgnoreCase(kind)) {
        secondKey = next;
        return strings[0];
      }

    }
    // No matching key: firstKey and secondKey keep their earlier values.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void runloop() {

    // stopped is checked once per cycle, so a stop request takes effect after the current refresh
    // and notify finish.
    while (!stopped) {
      long time = Clock.now();

      // Each cycle runs in this order: forward pending fixes to the provider, then read its latest
      // position and notify listeners.
      refresh();

      notifyListeners(getPosition());

      // The cycle's elapsed time is passed with timeoutMs, so the time spent in refresh and notify
      // counts toward the interval.
      ThreadUtil.sleepRemaining(Clock.now() - time, timeoutMs);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDevices(List<PositionListener> devices) {
    setListeners(devices);
  }

  @Override
  public List<PositionListener> getDevices() {
    return getListeners();
  }

  /**
   * Calculates position relying on rp or gps fixes, adding additional info.
   * 
   * @return position object.
   */
  @Override
  public Position3D getPosition() {

    // Before refresh() has created a provider there is nothing to report, and listeners receive
    // null.
    if (provider == null) {
      return null;
    }

    Position3D position = provider
        .getLastPosition();

    if (position != null) {
      AttributeStore attributeStore = position.attributes;

      // The signal value is read only for logging; it does not change the weights or the returned
      // position.
      Float error = (Float) position.attributes.valueOf(signalSource);

      // Weights are rebuilt on every call from provider settings, with missing settings counted as
      // 0; for example, an RP setting of 0.7 and no GPS setting give {firstKey: 0.7, secondKey:
      // 0}.
      BlendWeights weights = new BlendWeights();
      Float source = (Float) this.provider
          .getSetting(strings[23]);

      if (source != null) {
        weights.setWeight(firstKey, source);
      } else {
        weights.setWeight(firstKey, 0);
      }

      source = (Float) provider
          .getSetting(strings[21]);
      if (source != null) {
        weights.setWeight(secondKey, source);
      } else {
        weights.setWeight(secondKey, 0);
      }

      // The new weights replace any weights on the provider's position object, under the same
      // positionKey that resolve() reads.
      attributeStore.setValue(positionKey, weights);

      if (error != null) {
        log.info(strings[20] + position.toString() + strings[12] + error
            + strings[24] + weights.getWeights().get(firstKey)
            + strings[26] + weights.getWeights().get(secondKey));
      } else {
        log.info(strings[20] + position.toString() + strings[24]
            + weights.getWeights().get(firstKey)
            + strings[26] + weights.getWeights().get(secondKey));
      }

      // In device mode the captured measurement is only compared against the provider's position
      // and the distance logged; the returned position is not changed.
      if (deviceEnabled) {
        if (this.device != null) {

          ExtendedMeasurementPack captured = this.device
              .tryStop();

          if (captured != null) {
            SiteLocalData estimated = captured.getSiteLocal();
            if (estimated != null) {
              // normalize value stored in position
              Position3D pos = new Position3D(
                  (float) estimated.getX(), (float) estimated.getY(),
                  (float) estimated.getZ(), position.site);
              pos.valid = true;

              // The device estimate reuses the provider position's site, so both points are
              // measured in the same frame before the distance is taken.
              double diff = position.distanceTo(pos);
              log.info(strings[25] + pos.toString() + strings[22] + diff);
            }
          }
        }
      }
    }

    return position;
  }

  /**
  * Starts asynchronous tracking updating position.
  */
  @Override
  public void startTracking() {
    // Stopping any running updater first means a restart never leaves two updaters running.
    stopTracking();

    updater = new PositionUpdater(this,
        session, position,
        ModelGlobals.LocationRing.getRing(),
        getListeners());

    // When this service is enabled, the new updater is told to force updates.
    if (isEnabled()) {
      updater.setForceUpdate(true);
    }

    updater.startUpdates();
    updater.setPosition(position);
  }

  /**
   * Stops tracking.
   */
  @Override
  public void stopTracking() {
    // Safe to call before startTracking(); with no updater it does nothing.
    if (updater != null) {
      updater.stopUpdates();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean doInitialize() {
    // These four keys must be resolved before resolve(), refresh() or getPosition() run, since all
    // of them look attributes up by these keys.
    positionKey = AttributeRegistry.instance
        .attributeByName(strings[37]);

    gpsSource = AttributeRegistry.instance
        .attributeByName(strings[35]);

    rpSource = AttributeRegistry.instance
        .attributeByName(strings[33]);

    signalSource = AttributeRegistry.instance
        .attributeByName(strings[36]);

    // Any config value other than "true" (ignoring case) leaves device mode off, per
    // Boolean.parseBoolean.
    deviceEnabled = Boolean
        .parseBoolean(ConfigManager.config.getOrDefault(
            strings[27],
            Keys.FALSE_TEXT));

    // A failed session setup aborts initialization before config listeners are registered and
    // before the superclass initializes.
    if (!initSession()) {
      log.error(strings[31]);
      return false;
    } else {
      // Each putChecked call supplies a default and a listener bound to this locator, so config
      // changes can reach it later.
      ConfigManager.config
          .putChecked(strings[34],
              Keys.FALSE_TEXT,
              new ConfigToggleListener(this));

      ConfigManager.config
          .putChecked(
              strings[29],
              strings[32],
              new LongConfigListener(this));

      ConfigManager.config
          .putChecked(strings[38],
              providerName,
              new ProviderNameListener(this));

    }

    // Only the feed matching deviceEnabled is looked up; a missing one is logged but does not fail
    // initialization, and refresh() then logs a failed bind.
    if (deviceEnabled) {
      device = (WifiPositioner) RegistryHub.find(WifiPositioner.class);

      if (device == null) {
        log.error(strings[30]);
      }
    } else {
      toolService = (SensorRecorder) RegistryHub
          .find(SensorRecorder.class);
      if (toolService == null) {
        log.error(strings[28]);
      }
    }

    // instances counts successful and failed initializations alike, as long as the service
    // instance count is non-zero.
    boolean success = super.doInitialize();
    if (AbstractService.instanceCount != 0) {
      instances++;
    }
    return success;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    // Closes the provider but keeps the reference, so refresh() will not create a new one.
    if (provider != null) {
      provider.close();
    }
  }

  /**
   * Initialize information for current session.
   */
  public boolean initSession() {
    String storeName;
    long localId;
    // With id -1 the session id comes from configuration; an unparsable value or a configured -1
    // makes setup fail.
    if (id == -1) {
      String tmp = ConfigManager.config
          .getOrDefault(strings[6],
              strings[5]);

      try {
        localId = Long.parseLong(tmp);
      } catch (NumberFormatException e) {
        log.error(strings[10]);
        return false;
      }

      if (localId == -1) {
        return false;
      }
    } else {
      localId = id;
    }

    // The store name is the fixed prefix plus the id, e.g. id 42 gives prefix + "42"; its hash
    // code selects the pooled handle, so equal ids map to the same handle.
    storeName = strings[7] + localId;

    int keyValue = storeName.hashCode();
    session = HandlePool.getHandleOfKind(keyValue,
        Kind3.variantB);
    session.setName(strings[8]);
    session.setCode(strings[9]);
    // The handle holds the numeric id and the name string as well as its name and code.
    session.storeLong(localId);

    session.storeString(strings[8]);
    return true;
  }

}
