/*
 * Checks a configuration value by parsing it as a float, and when it parses, stores it as the
 * offset of the given SmoothingFilter. A value that does not parse is logged with failureMessage
 * and rejected.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FloatSettingListener implements ValueChecker {
  /**
   * Built once in the static block by XORing each character with a key that repeats every five
   * positions.
   */
  public static final String failureMessage;

  static {
    String raw = "";
    int index = raw.toCharArray().length;
    char[] buffer = raw.toCharArray();

    for (int iter = 0; index > iter; iter++) {
      switch (iter % 5) {
        case 0:
          buffer[iter] = (char) (buffer[iter] ^ 31);
          break;
        case 1:
          buffer[iter] = (char) (buffer[iter] ^ 77);
          break;
        case 2:
          buffer[iter] = (char) (buffer[iter] ^ 59);
          break;
        case 3:
          buffer[iter] = (char) (buffer[iter] ^ 85);
          break;
        default:
          buffer[iter] = (char) (buffer[iter] ^ 21);
      }
    }

    failureMessage = new String(buffer).intern();
  }

  public final SmoothingFilter store;

  public FloatSettingListener(SmoothingFilter store) {
    this.store = store;
  }

  @Override
  public boolean check(String key, String value) {
    boolean accepted;
    try {
      SmoothingFilter.setOffset(this.store, Float.parseFloat(value));
      accepted = true;
    } catch (NumberFormatException ex) {
      SmoothingFilter.getLogger().warn(failureMessage);
      accepted = false;
    }
    return accepted;
  }
}
