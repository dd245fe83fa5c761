package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler for settings that are Strings.
 */
public class StringSettingHandler implements ValueChecker {
  public final AppConfig owner;

  /**
   * Constructor.
   * 
   * @param source
   *          The enclosing application configuration instance
   */
  public StringSettingHandler(AppConfig source) {
    owner = source;
  }

  @Override
  public boolean check(String name, String value) {
    AppConfig.setOutputPath(owner, value);
    return true;
  }

}
