/*
 * Parses a changed configuration value as an int and passes it to WeightedDistanceLocator as the
 * metric type of the instance it holds.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class SettingListener implements ValueChecker {
  
  public final  WeightedDistanceLocator settings;
  
  public SettingListener(WeightedDistanceLocator settings){
    super();
    this.settings = settings;
  }

  @Override
  public boolean check(String id, String newVal) {
    // Non-integer text is not caught here, so the NumberFormatException from parseInt reaches the
    // caller instead of a false result.
    int newValue = Integer.parseInt(newVal);
    WeightedDistanceLocator.setMetricType(settings, newValue);
    return true;
  }

}
