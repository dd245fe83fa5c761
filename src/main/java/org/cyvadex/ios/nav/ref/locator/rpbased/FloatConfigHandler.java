/*
 * Configuration checker that parses the value as a float and passes it to FlagHolder.setScale on
 * the shared estimator. Text that is not a number logs a warning, leaves the scale unchanged and
 * returns false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FloatConfigHandler
  implements ValueChecker
{
  public final FlagHolder estimator;
  public static final String warning = enc("");

  public FloatConfigHandler(FlagHolder est) { this.estimator = est;
  }

  @Override
  public boolean check(String str, String val) {
    boolean result = true;
    try {
      FlagHolder.setScale(this.estimator, Float.parseFloat(val));
    } catch (NumberFormatException nfe) {
      FlagHolder.logger().warn(warning);
      result = false;
    }
    return result;
  }

  /**
   * XORs each character with a five-character key, cycled by index, and interns the result.
   */
  private static String enc(String text) {
    char[] chars = text.toCharArray();
    for (int index = 0; 
        chars.length > index; 
        index++) {
      chars[index] = (char)(chars[index] ^ "(@\u007fCZ".charAt(index % 5));
		}
    return new String(chars).intern();
  }

}
