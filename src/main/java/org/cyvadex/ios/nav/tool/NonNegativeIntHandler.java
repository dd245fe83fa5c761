/*
 * Parses an integer setting into the owning AppConfig's outputBins and accepts zero or more. A
 * non-number or a negative value logs the decoded error text, sets outputBins to 101 and returns
 * false.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler for settings that are non-negative integers.
 */
public class NonNegativeIntHandler implements ValueChecker {
  public static final String text;

  static {
    // decodes the masked text
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; length > index; ++index) {
      char encoded = chars[index];
      char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 92 : 72) : 88) : 20) : 22)));
      chars[index] = decoded;
    }
    text = new String(chars).intern();
  }

  public final AppConfig owner;

  /**
   * Constructor.
   * 
   * @param appConfig
   *          The enclosing application configuration instance
   */

  public NonNegativeIntHandler(AppConfig appConfig) {
    owner = appConfig;
  }

  @Override
  public boolean check(String key, String value) {

    boolean result = true;
    try {
      // The field is written before the range check. For example, "-1" is stored briefly and then
      // replaced by 101 in the catch block.
      owner.outputBins = Integer.parseInt(value);
      if (owner.outputBins < 0) {
        throw new Exception();
      }
    } catch (Exception e) {
      AppConfig.getLog(owner).error(text);
      owner.outputBins = 101;
      result = false;
    }
    return result;
  }

}
