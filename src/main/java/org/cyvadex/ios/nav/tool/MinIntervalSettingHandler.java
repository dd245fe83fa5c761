package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler for the maximum number of samples. The value Integer.MAX_VALUE selects a number derived from the sampling
 * interval, at least 3.
 */
public class MinIntervalSettingHandler implements ValueChecker {

  public static final String text;

  static {
    // decodes the masked text
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; length > index; ++index) {
      char encoded = chars[index];
      char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 4 : 89) : 70) : 72) : 10)));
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

  public MinIntervalSettingHandler(AppConfig appConfig) {
    owner = appConfig;
  }

  /**
   * Sets the new number of samples.
   * 
   * @param key
   *          setting name
   * @param value
   *          new setting value
   */
  @Override
  public boolean check(String key, String value) {
    boolean disabled = AppConfig.disabled;
    boolean result = true;
    try {
      owner.maxSamples = Integer.parseInt(value);
      if (owner.maxSamples == Integer.MAX_VALUE) {
        owner.maxSamples = 2000 / AppConfig.getCapacity(owner);
        if (owner.maxSamples >= 3) {
          return result;
        }
        owner.maxSamples = 3;
        if (!disabled) {
          return result;
        }
      }
      if (owner.maxSamples <= 1) {
        throw new Exception();
      }
    } catch (Exception e) {
      AppConfig.getLog(owner).error(text);

      owner.maxSamples = 10;
      result = false;
    }
    return result;
  }

}
