/*
 * Configuration callback that parses the changed value as a float and sets it as the navigator's
 * RSSI threshold.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ThresholdListener implements ValueChecker {
  public final MacPositionNavigator navigator;

  public ThresholdListener(MacPositionNavigator loc) {
    navigator = loc;
  }

  @Override
  public boolean check(String key, String value) {
    // A non-numeric value makes Float.parseFloat throw NumberFormatException, so the method never
    // reaches its return.
    MacPositionNavigator.setRssiThreshold(navigator, Float.parseFloat(value));
    return true;
  }
}
