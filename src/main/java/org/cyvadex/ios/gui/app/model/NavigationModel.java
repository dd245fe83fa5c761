/*
 * Keeps the latest navigation state: the last position per record type, reference positions and
 * locator candidates, and forwards each new position to the registered FixListeners. doInitialize
 * reads the locator switch, then startServices finds the NavStore and NavigationEngine in
 * RegistryHub and links this model, optionally registering with the WifiPositioner and a
 * WeightedLocator, and finally registers an altitude checker and subscribes to the
 * ProviderEventBus. handle adds or removes this model as a route on the engine as service states
 * start and stop. Fields are public and written from these callbacks without locking.
 */
package org.cyvadex.ios.gui.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Binding;
import org.cyvadex.ios.common.BindingHandler;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ServiceState;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.cyvadex.ios.common.startup.AbstractService;
import org.app.nav.NavigationEngine;
import org.app.nav.NavStore;
import org.app.nav.PositionListener;
import org.app.nav.FixListener;
import org.app.nav.ReferencePositionListener;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.rpbased.Candidate;
import org.cyvadex.ios.nav.ref.locator.rpbased.HandlerFactory;
import org.cyvadex.ios.nav.ref.locator.rpbased.ResultFilter;
import org.cyvadex.ios.nav.ref.locator.rpbased.WeightedLocator;
import org.cyvadex.ios.nav.startup.ProviderEventBus;

public class NavigationModel extends AbstractService implements ReferencePositionListener, ResultFilter, BindingHandler, PositionListener, FixListener {
    public int altitude;
    public final Map<TypedRecord, Position3D> positions = new HashMap<>();
    public final Map<TypedRecord, Position3D> referencePositions = new HashMap<>();
    public final List<FixListener> listeners = new ArrayList<>();
    public static final String[] strings;
    public static final Logger log;
    public NavStore navigator;
    public NavigationEngine service;

    public NavigationModel() {
        super();
        boolean toggle = NavigationModel.toggle;
        if (toggle) {
            AbstractService.isTimeToCountInstances++;
        }
    }

    /**
     * Both services must be found before linking; a missing one is logged and initialization stops
     * with false.
     */
    private boolean connectNavigator() {
        navigator = (NavStore) RegistryHub.find(NavStore.class);
        if (navigator == null) {
            log.error(strings[3]);
            return false;
        }

        service = (NavigationEngine) RegistryHub.find(NavigationEngine.class);
        if (service == null) {
            log.error(strings[2]);
            return false;
        }

        return navigator.addLink(this, ConfigManager.store.getOrDefault(strings[1], strings[0]));
    }

    private boolean startServices() {
        if (!connectNavigator()) {
            return false;
        }
        // The WifiPositioner listener is added only when that setting reads true and the device is
        // registered.
        boolean storeGNSS = Boolean.valueOf(
                ConfigManager.store.getOrDefault(strings[9], Keys.FALSE_TEXT));
        if (storeGNSS) {
            WifiPositioner dev =
                    (WifiPositioner) RegistryHub.find(WifiPositioner.class);
            if (dev != null) {
                dev.addListener(this);
            }
        }
        // The locator is used only when enabled and when the setting equals strings[10]; since a
        // missing setting defaults to that same value, an absent key also matches.
        if (locatorEnabled
            && strings[10].equalsIgnoreCase(
                ConfigManager.store.getOrDefault(strings[8], strings[10]))) {
            // A locator already adopted through accept is reused rather than fetched again.
            if (locator == null) {
                locator = (WeightedLocator) HandlerFactory.getHandler(strings[10]);
            }
            if (locator != null) {
                locator.addListener(this);
            }
        }

        return true;
    }

    @Override
    public final boolean doInitialize() {
        boolean toggle = NavigationModel.toggle;

        // Set before startServices because startServices and accept read it.
        locatorEnabled = Boolean.valueOf(ConfigManager.store.getOrDefault(strings[7], Keys.FALSE_TEXT));

        if (!startServices()) {
            return false;
        }

        final ConfigStore configStore = ConfigManager.store;
        // Registers the checker under that key so later altitude changes reach setAltitude.
        configStore
                .putChecked(
                        strings[6],
                        "",  new AltitudeConfigListener(this));

        // A missing event bus is only logged; initialization still succeeds.
        ProviderEventBus bus = (ProviderEventBus) RegistryHub.find(ProviderEventBus.class);
        if (bus != null) {
            bus.subscribe(this, strings[4]);
            if (toggle) {
                log.warn(strings[5]);
            }
        } else {
            log.warn(strings[5]);
        }

        if (AbstractService.isTimeToCountInstances != 0) {
            NavigationModel.toggle = !toggle;
        }
        return true;
    }

    @Override
    public final void filter(Candidate[] candidates, MeasurementPack measurementPack) {
        measurements = candidates;
    }

    @Override
    public final void updatePosition(TypedRecord type, Position3D newPosition) {
        if (newPosition != null && type != null) {
            positions.put(type, newPosition);
            lastPosition = newPosition;
            notifyListeners(type, newPosition);
        }
    }

    @Override
    public final void onReferencePosition(TypedRecord type, Position3D referencePosition, short accuracy) {
        // Only reports with accuracy exactly 1 are kept; others are dropped without a trace.
        if (referencePosition != null && type != null && accuracy == 1) {
            referencePositions.put(type, referencePosition);
            this.referencePosition = referencePosition;
        }
    }

    /**
     * With toggle false this calls each listener in list order and does nothing for an empty list.
     */
    private void notifyListeners(TypedRecord type, Position3D newPosition) {
        boolean toggle = NavigationModel.toggle;
        int i = 0;
        if (toggle || i < listeners.size()) {
            do {
                listeners.get(i).updatePosition(type, newPosition);
            } while (++i < listeners.size());
        }
    }
    public Position3D referencePosition;
    public Position3D lastPosition;
    public Candidate measurements[];
    public boolean locatorEnabled;
    public WeightedLocator locator;

    @Override
    public final boolean accept(WeightedLocator d) {
        if (locatorEnabled && locator == null) {
            d.addListener(this);
            locator = d;
        }
        return true;
    }

    @Override
    public final void handle(Binding binding) {
        // With toggle false a STARTED binding adds the route and returns; a STOPPED binding
        // removes it. service must already be set by doInitialize.
        if (binding.getTag() == ServiceState.STARTED) {
            if (log.isTraceEnabled()) {
                log.trace(strings[11] + binding);
            }
            service.addRoute(this);
            if (!toggle) {
                return;
            }
        }
        if (binding.getTag() == ServiceState.STOPPED) {
            if (log.isTraceEnabled()) {
                log.trace(strings[11] + binding);
            }
            service.removeRoute(this);
        }
    }

    // Decodes the string table, then sets up the logger.
    static {
        // Runs once at class load so strings and log exist before any instance is created.
        String[] decoded = new String[12];
        decoded[0] = decrypt("".toCharArray());
        decoded[1] = decrypt("".toCharArray());
        decoded[2] = decrypt("".toCharArray());
        decoded[3] = decrypt("".toCharArray());
        decoded[4] = decrypt("".toCharArray());
        decoded[5] = decrypt("".toCharArray());
        decoded[6] = decrypt("".toCharArray());
        decoded[7] = decrypt("".toCharArray());
        decoded[8] = decrypt("".toCharArray());
        decoded[9] = decrypt("".toCharArray());
        decoded[10] = decrypt("".toCharArray());
        decoded[11] = decrypt("".toCharArray());
        strings = decoded;

        log = Logger.getLogger(NavigationModel.class);
      }

  /**
   * XORs the given array in place with a key chosen by position modulo 5 and returns the interned
   * string, so the caller's array is changed.
   */
  private static String decrypt(final char[] xorChars) {

    final int length = xorChars.length;
    for (int i = 0; length > i; i++) {
      final char c = xorChars[i];
      int k;
      switch (i % 5) {
        case 0:
          k = 109;
          break;
        case 1:
          k = 35;
          break;
        case 2:
          k = 85;
          break;
        case 3:
          k = 45;
          break;
        default:
          k = 41;
          break;
      }
      xorChars[i] = (char) (c ^ k);
    }
    return new String(xorChars).intern();
  }

	/**
	 * Static so that AltitudeConfigListener can set the field on the model it holds.
	 */
	public static void setAltitude(NavigationModel navigationModel, int altitude) {
		navigationModel.altitude = altitude;
	}

	// Shared flag; flipped when AbstractService.isTimeToCountInstances is non-zero.
	public static boolean toggle;

}
