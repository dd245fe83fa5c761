/*
 * Parses an integer setting into the owning AppConfig's reset interval and accepts only values
 * above zero. A non-number or a value of zero or less logs an error, restores the interval to 100
 * and returns false.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler for settings that are positive integers.
 */
public class IntSettingHandler implements ValueChecker {
  public static final String text;

  static {
    // decodes the masked text
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; length > index; ++index) {
      char encoded = chars[index];
      char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 92 : 4) : 88) : 88) : 21)));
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
  public IntSettingHandler(AppConfig appConfig) {
    owner = appConfig;
  }

  @Override
  public boolean check(String expectedKey, String foundDummy) {
    boolean result = true;
    try {
      // The value is stored before it is checked. For example, "0" is written, fails the check
      // below, and is then replaced by 100.
      AppConfig.setResetInterval(owner, Integer.parseInt(foundDummy));
      if (AppConfig.getResetInterval(owner) <= 0) {
        throw new Exception();
      }
    } catch (Exception e) {
      AppConfig.getLog(owner).error(text);
      AppConfig.setResetInterval(owner, 100);
      result = false;
    }
    return result;
  }
}
