/*
 * Sets the owning NavigationService's step factor from a setting value. When a boolean config
 * flag, read under a decoded key, is true, the factor is also scaled by a second configured number
 * divided by 1000. The three texts used as keys and defaults are decoded at class load in the same
 * three-pass loop as the other handlers.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler for step scale-related settings.
 */
public class ScaleSettingHandler implements ValueChecker {

  /**
   * Slot 0 holds the enable-flag key, slot 2 the key for the scale number and slot 1 its default.
   */
  public static final String[] strings;

  static {
    // decodes the masked texts one after another
    String[] values = new String[3];
    String encodedText = "";
    int state = -1;
    int slot = 0;
    boolean done = false;
    while (!done) {
      char[] chars = encodedText.toCharArray();
      int length = chars.length;
      int index = 0;
      while (true) {
        if (length <= index) {
          String decodedText = new String(chars).intern();
          switch (state) {
            case 0: {
              values[slot] = decodedText;
              encodedText = "";
              state = 1;
              slot = 2;
              break;
            }
            case 1: {
              values[slot] = decodedText;
              done = true;
              break;
            }
            default: {
              values[slot] = decodedText;
              encodedText = "";
              state = 0;
              slot = 1;
              break;
            }
          }
          break;
        }
        char encoded = chars[index];
        char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 86 : 68) : 43) : 74) : 59)));
        chars[index] = decoded;
        ++index;
      }
    }
    strings = values;
  }

  public final NavigationService owner;

  /**
   * Constructor.
   * 
   * @param source
   */
  public ScaleSettingHandler(NavigationService source) {
    owner = source;
  }

  @Override
  public final boolean check(String key, String value) {
    // Float.parseFloat throws NumberFormatException for a malformed value. Nothing here catches
    // it, so the exception reaches the caller and the factor stays unchanged.
    NavigationService.setStepFactor(owner, Float.parseFloat(value));
    // Boolean.valueOf is true only for "true", in any letter case, so a missing key falls back to
    // Keys.FALSE_TEXT.
    boolean isEnabled = Boolean.valueOf(ConfigManager.store.getOrDefault(ScaleSettingHandler.strings[0], Keys.FALSE_TEXT));
    if (isEnabled) {
      float relZ = Float.parseFloat(ConfigManager.store.getOrDefault(ScaleSettingHandler.strings[2], ScaleSettingHandler.strings[1]));

      // Applied on top of the factor just stored. For example, a value of 2.0 with a stored number
      // of 500 gives 2.0 × 0.5 = 1.0.
      NavigationService.setStepFactor(owner, NavigationService.getStepFactor(owner) * (relZ / 1000f));
    }
    return true;
  }

}
