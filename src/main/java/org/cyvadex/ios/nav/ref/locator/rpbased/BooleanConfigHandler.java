/*
 * Configuration checker that turns the value into a boolean and stores it on the shared FlagHolder
 * as the sort flag. Any text other than "true" in any letter case, and null, yields false, and the
 * value is always accepted.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class BooleanConfigHandler
  implements ValueChecker
{
  public final FlagHolder estimator;

  public BooleanConfigHandler(FlagHolder est)
  {
    this.estimator = est;
  }

  @Override
  public boolean check(String key, String value) {
    FlagHolder.setSortEnabled(this.estimator, Boolean.valueOf(value).booleanValue());
    return true;
  }

}
