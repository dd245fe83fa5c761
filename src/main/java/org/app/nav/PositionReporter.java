/*
 * Forwards valid position fixes to a remote socket. doInitialize reads the device handle, port and
 * host from configuration, connects the encoder, optionally registers with the shared RP-based
 * locator, then looks up the store and engine in RegistryHub and links itself to the store. handle
 * adds this object as an engine route when a binding reports STARTED and removes it on STOPPED,
 * and updatePosition sends each valid position with a handle chosen by useRemoteLocator.
 * doShutdown undoes the route, the link and the connection, and the static reentry counter, read
 * at entry by several methods, changes which of these steps run.
 */
package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Binding;
import org.cyvadex.ios.common.BindingHandler;
import org.cyvadex.ios.common.CommonConstants;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.ServiceState;
import org.cyvadex.ios.common.SocketClient;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.rpbased.RpBasedLocator;

public class PositionReporter extends AbstractService implements FixListener,
    PositionListener, BindingHandler {

  /**
   * Set only when useRemoteLocator is true during doInitialize.
   */
  public RpBasedLocator locator;

  public NavigationEngine engine;

  public NavStore registry;

  public SocketClient encoder;

  /**
   * Read from config key strings[14], defaulting to CommonConstants.FALSE_TEXT.
   */
  public boolean useRemoteLocator;

  /**
   * handle
   */
  public TypedRecord deviceId;

  @Override
  public final void handle(Binding binding) {
    // reentry is copied once. When it is zero, a STARTED binding returns right after adding the
    // route; when it is non-zero, the STOPPED check still runs afterwards.
    int countValue = reentry;
    // Tags other than STARTED and STOPPED are ignored.
    if (binding.getTag() == ServiceState.STARTED) {
      if (log.isTraceEnabled()) {
        log.trace(new StringBuilder(strings[6]).append(binding).toString());
      }

      this.engine.addRoute(this);

      if (countValue == 0) {
        return;
      }
    }

    if (binding.getTag() == ServiceState.STOPPED) {
      if (log.isTraceEnabled()) {
        log.trace(new StringBuilder(strings[6]).append(binding).toString());
      }

      this.engine.removeRoute(this);
    }

  }

  @Override
  public final void updatePosition(TypedRecord sample, Position3D pos) {
    String text;

    // Null or invalid positions are dropped, and nothing is sent.
    if (pos != null && pos.valid) {
      String posText = NavDataFormat.format(pos);

      // In remote-locator mode the sample's own handle is used unless reentry is non-zero, in
      // which case the configured deviceId wins. Without the remote locator, deviceId is always
      // used.
      if (this.useRemoteLocator) {
        text = NavDataFormat.formatHandle(sample);

        if (reentry != 0) {
          text = NavDataFormat.formatHandle(this.deviceId);
        }
      } else {
        text = NavDataFormat.formatHandle(this.deviceId);
      }

      // The message is strings[5], then the chosen handle, then the formatted position. The reply
      // is only traced, never checked.
      String code = new StringBuilder(strings[5]).append(text).append("").
          append(posText).append("").toString();

      // encoder is set only when a host is configured, so this call needs doInitialize to have run
      // with a host.
      String rsp = this.encoder.sendAndReceive(code);

      if (log.isTraceEnabled()) {
        log.trace(new StringBuilder(strings[3]).append(code).append(strings[4]).append(rsp).toString());
      }

    }

  }

  @Override
  public final boolean doInitialize() {
    int countValue = reentry;

    long handleValue = 0L;
    try {
      // A non-numeric value under config key strings[11] logs a warning and falls back to handle
      // 0.
      handleValue = Long.parseLong(ConfigManager.store.
          getOrDefault(strings[11], ""));
    } catch (NumberFormatException e) {
      log.warn((strings[8]));
      handleValue = 0L;
    }

    this.deviceId = HandlePool.getHandle(handleValue);

    // Example: with config key strings[9] unset, the default "12052" parses to port 12052, and a
    // non-numeric value warns and keeps 12052. Short.valueOf also throws NumberFormatException
    // above 32767, so a configured port from 32768 up falls back to 12052 too.
    short port = 12052;
    try {
      port = Short.valueOf(ConfigManager.store.
          getOrDefault(strings[9], String.valueOf(12052)));
    } catch (NumberFormatException e) {
      log.warn((strings[13]));
    }

    // With no host configured, none of the connection, locator, store or engine setup runs, and
    // initialization goes straight to the base class.
    String host = ConfigManager.store.getProperty((strings[7]));

    if (host != null) {
      this.encoder = new SocketClient(host, port);

      // A failed connect fails initialization before anything else is registered.
      if (!this.encoder.connect()) {
        log.error((strings[15]));
        return false;
      }

      this.useRemoteLocator = Boolean.parseBoolean(ConfigManager.store.
          getOrDefault(strings[14], CommonConstants.FALSE_TEXT));

      if (this.useRemoteLocator) {
        this.locator = RpBasedLocator.getInstance();
        // Registers this reporter with the locator singleton using Record.RANGE. With reentry
        // zero, initialization then ends here and skips the store and engine lookups below.
        this.locator.addFd(this, org.cyvadex.ios.nav.ref.locator.rpbased.Record.RANGE);
        if (0 == countValue) {
          return super.doInitialize();
        }

        // Reached only when reentry was non-zero at entry; it bumps the shared instanceCount and
        // continues into the store setup.
        instanceCount++;
      }

      // Store and engine are both required; if either is missing, an error is logged and
      // initialization fails.
      this.registry = (NavStore) RegistryHub.find(NavStore.class);

      if (this.registry == null) {
        log.error((strings[12]));
        return false;
      }

      this.engine = (NavigationEngine) RegistryHub.find(NavigationEngine.class);

      if (this.engine == null) {
        log.error((strings[10]));
        return false;
      }

      // The link id comes from config key strings[2] with strings[1] as the default. doShutdown
      // recomputes it the same way, so the setting must not change between the two calls.
      String refId = ConfigManager.store.
          getOrDefault(strings[2], strings[1]);

      this.registry.addLink(this, refId);
    }

    return super.doInitialize();
  }

  @Override
  public final void doShutdown() {
    int countValue = reentry;
    // Remote-locator mode only logs a warning here; route and link removal then run only if
    // reentry was non-zero.
    if (this.useRemoteLocator) {
      log.warn((strings[0]));
    }

    if (!this.useRemoteLocator || countValue != 0) {
      // The null checks cover an initialization that stopped early, before the engine or registry
      // was set.
      if (this.engine != null) {
        this.engine.removeRoute(this);
      }

      if (this.registry != null) {
        String refId = ConfigManager.store.
            getOrDefault(strings[2], strings[1]);

        this.registry.removeLink(this, refId);
      }
    }

    if (this.encoder != null) {
      this.encoder.close();
    }

    super.doShutdown();

    // After shutdown, a non-zero instanceCount sets reentry to its entry value plus one, which
    // changes the paths later calls take in every instance.
    if (instanceCount != 0) {
      reentry = countValue + 1;
    }
  }

  /**
   * Static and shared by all instances; handle, updatePosition, doInitialize and doShutdown all
   * read it.
   */
  public static int reentry;

  public static final String[] strings;

  public static final Logger log;

  // decodes the string table
  static {
    // Fills sixteen slots: default stores slot 0, each case k from 0 to 13 stores slot k+1 and
    // advances, and case 14 stores slot 15, then publishes strings and the logger.
    String[] mStrArray = new String[16];
    String mStr = "";
    int mKey = -1;
    int mIndex = 0;

    do {
      char[] chars = mStr.toCharArray();
      int l = chars.length;
      char[] mCharArray = chars;

      for (int m = 0; l > m; m++) {
        char c = mCharArray[m];
        int h = m % 5;
        char e = (char) (c ^ (h == 0 ? 32 : (h == 1 ? 110 : (h == 2 ? 124 : (h == 3 ? 6 : 58)))));
        mCharArray[m] = e;
      }

      String mNew = new String(mCharArray).intern();

      switch (mKey) {
        case 0:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 1;
          mIndex = 2;
          continue;
        case 1:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 2;
          mIndex = 3;
          continue;
        case 2:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 3;
          mIndex = 4;
          continue;
        case 3:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 4;
          mIndex = 5;
          continue;
        case 4:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 5;
          mIndex = 6;
          continue;
        case 5:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 6;
          mIndex = 7;
          continue;
        case 6:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 7;
          mIndex = 8;
          continue;
        case 7:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 8;
          mIndex = 9;
          continue;
        case 8:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 9;
          mIndex = 10;
          continue;
        case 9:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 10;
          mIndex = 11;
          continue;
        case 10:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 11;
          mIndex = 12;
          continue;
        case 11:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 12;
          mIndex = 13;
          continue;
        case 12:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 13;
          mIndex = 14;
          continue;
        case 13:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 14;
          mIndex = 15;
          continue;
        case 14:
          mStrArray[mIndex] = mNew;
          strings = mStrArray;
          log = Logger.getLogger(PositionReporter.class);
          break;
        default:
          mStrArray[mIndex] = mNew;
          mStr = "";
          mKey = 0;
          mIndex = 1;
          continue;
      }
      break;
    } while (true);
  }


}
