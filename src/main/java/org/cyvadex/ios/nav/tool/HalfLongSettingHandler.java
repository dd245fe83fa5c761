package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Special handler for half-long setting values.
 */
public class HalfLongSettingHandler implements ValueChecker {
  public final NavSamplingService owner;

  /**
   * Constructor.
   * 
   * @param source
   *          The enclosing application configuration instance
   */
  public HalfLongSettingHandler(NavSamplingService source) {
    owner = source;
  }

  /**
   * Sets the interval duration to half of the incoming value.
   * 
   * @param name
   *          setting name
   * @param value
   *          incoming new value
   */
  @Override
  public final boolean check(String name, String value) {
    NavSamplingService.setIntervalMillis(owner, Long.parseLong(value) / 2);
    return true;
  }
}
