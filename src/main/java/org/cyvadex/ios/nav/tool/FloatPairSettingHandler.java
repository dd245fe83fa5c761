/*
 * Parses a setting value as two floats and stores them as the minimum and maximum RSSI of the
 * owning AppConfig. The value is split with a delimiter taken from the class's decoded text table.
 * On any failure, both bounds are reset to 0 and 50 and an error is logged. check always returns
 * true, so the caller never sees a rejection.
 */
package org.cyvadex.ios.nav.tool;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler for settings that are pairs of floats.
 */
public class FloatPairSettingHandler implements ValueChecker {

  /**
   * Filled once by the static block in three passes, one per slot, 0 to 2; each character is XORed
   * with one of five key values chosen by its index modulo 5.
   */
  public static final String[] strings;

  static {
    // decodes the masked texts one after another
    String[] values = new String[3];
    String encodedText = "";
    // Starts at -1 so the default branch fills slot 0 first; states 0 and 1 then fill slots 1 and
    // 2, and state 1 ends the loop.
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
        char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 123 : 116) : 85) : 104) : 68)));
        chars[index] = decoded;
        ++index;
      }
    }
    strings = values;
  }

  public final AppConfig owner;

  /**
   * Constructor.
   * 
   * @param appConfig
   *          The enclosing application configuration instance
   */

  public FloatPairSettingHandler(AppConfig appConfig) {
    owner = appConfig;
  }

  @Override
  public boolean check(String key, String value) {

    StringTokenizer st = new StringTokenizer(value, strings[2]);

    try {
      // For example, three tokens fail here and fall through to the defaults.
      if (st.countTokens() != 2) {
        throw new Exception();
      }

      String s1 = st.nextToken();

      float v1 = Float.parseFloat(s1);
      // The minimum is stored before the second parse, but if that parse fails the catch block
      // overwrites it, so a half-applied pair never remains.
      AppConfig.setMinRssi(owner, v1);

      String s2 = st.nextToken();

      float v2 = Float.parseFloat(s2);

      AppConfig.setMaxRssi(owner, v2);

      if (AppConfig.disabled) {

        throw new Exception();
      }
    } catch (Exception e) {
      AppConfig.getLog(owner).error(new StringBuilder(strings[1]).append(value).append(strings[0]).toString());
      AppConfig.setMinRssi(owner, 0f);
      AppConfig.setMaxRssi(owner, 50f);
    }
    return true;
  }

}
