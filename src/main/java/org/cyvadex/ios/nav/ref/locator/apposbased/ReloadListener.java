/*
 * Configuration callback that resets a navigator's position engine when a watched value equals a
 * fixed reload word, ignoring case.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ReloadListener implements ValueChecker {
  /**
   * Built once at class load by XOR-ing each character with one of five values chosen by index
   * modulo 5.
   */
  public static final String reloadKey;
  static {
    char[] chars = "".toCharArray();
    int len = chars.length;
    for (int i = 0; len > i; i++) {
      char k = chars[i];
      char s;
      switch (i % 5) {
        case 0:
          s = (char) (k ^ (char) 21);
          break;
        case 1:
          s = (char) (k ^ (char) 42);
          break;
        case 2:
          s = (char) (k ^ (char) 64);
          break;
        case 3:
          s = (char) (k ^ (char) 27);
          break;
        default:
          s = (char) (k ^ (char) 35);
      }
      chars[i] = s;
    }
    reloadKey = new String(chars).intern();
  }

  public final MacPositionNavigator navigator;

  public ReloadListener(MacPositionNavigator loc) {
    navigator = loc;
  }

  @Override
  public boolean check(String key, String value) {
    // The key argument is ignored and only the value is compared. The reset is skipped when the
    // navigator has no engine, and the method returns true whatever the value.
    if (reloadKey.equalsIgnoreCase(value)
        && MacPositionNavigator.getPositionEngine(navigator) != null) {
      MacPositionNavigator.getPositionEngine(navigator).reset();
    }
    return true;
  }
}
