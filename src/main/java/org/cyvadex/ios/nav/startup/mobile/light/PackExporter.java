/*
 * Handler that publishes one locator device name into the configuration store on each matching
 * call and then moves on to the next device. matches looks up the current LOCATOR adapters, logs
 * the device at index and stores its name under a fixed key. It returns false while devices remain
 * and true once index has passed the last one. isOk sets the finished flag that isEnabled and
 * getStatus report, and shutdown clears it. The prefix and component id are fixed at construction.
 */
package org.cyvadex.ios.nav.startup.mobile.light;

import java.util.List;

import org.cyvadex.ios.common.TimeSequence;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.dev.DeviceType;
import org.cyvadex.ios.common.startup.NameMatcher;

/**
 * Name matcher of the locator library that stores the available devices
 * in the configuration, one per matching call.
 */
public class PackExporter implements NameMatcher {

  public static final long serialVersionUID = 1L;

  /**
   * Constant table built by the static block: slot 0 is used as the configuration key, slot 1 as
   * the start of the log message and slot 2 as the handler prefix.
   */
  public static final String[] strings;

  static {
    String[] result = new String[3];
    boolean done = (false);
    int state = (-1);
    int slot = 0;
    while (!done) {
      String text = "";
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int k = 0; length > k; k++) {
        int pos = k % 5;
        char key;
        switch (pos) {
          case 0:
            key = 14;
            break;
          case 1:
            key = 98;
            break;
          case 2:
            key = 36;
            break;
          case 3:
            key = 102;
            break;
          default:
            key = 54;
            break;
        }
        chars[k] = (char) (chars[k] ^ key);
      }
      text = new String(chars).intern();
      switch (state) {
        case 1:
          result[slot] = (text);
          done = true;
          break;

        case 0:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;

        default:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;
      }
    }
    strings = result;
  }

  /**
   * Position of the next device to store. It starts at 0 and is advanced only by matches, so each
   * device in the list is visited once per instance.
   */
  public int index;

  public final LocatorLibrary owner;

  public long startTime;

  public transient String prefix;

  public transient boolean finished;

  public PackExporter(final LocatorLibrary owner) {
    this.owner = owner;
    // The id is drawn from the time sequence once, so getComponentId returns the same value for
    // the life of this handler.
    this.startTime = TimeSequence.nextId();
    this.prefix = strings[2];
  }

  @Override
  public String getPrefix() {
    return this.prefix;
  }

  @Override
  public boolean isEnabled() {
    return this.finished;
  }

  @Override
  public synchronized long getComponentId() {
    return this.startTime;
  }

  @Override
  public boolean matches(final String name) {
    boolean ret = true;

    // A null name is handled like a name carrying the prefix. Any other name skips the device step
    // and returns true.
    if (name == null || name.startsWith(this.prefix)) {

      // The adapter list is fetched again on every call, so devices added or removed between calls
      // change which device index points to.
      final List<Device> devices = DeviceRegistry.getAdapters(DeviceType.LOCATOR);
      // Example: with 2 devices, the first two calls store devices 0 and 1 and return false, and
      // the third finds index 2 > 1 and returns true. With no devices, size - 1 is -1 and the
      // first call returns true.
      if (this.index > devices.size() - 1) {
        // devices search completed
        ret = true;
      } else {
        LocatorLibrary.getLog().debug(new StringBuilder(strings[1]).append(devices.get(index).getName()).toString());
        // store the current device and move on to the next one
        ConfigManager.store.put(strings[0], devices.get(index).getName());
        this.index++;
        ret = false;
      }
    }
    return ret;
  }

  @Override
  public boolean isOk() {
    this.finished = true;

    return this.finished;
  }

  @Override
  public void shutdown() {
    this.finished = false;
  }

  @Override
  public String getStatus() {
    return String.valueOf(this.finished);
  }

}
