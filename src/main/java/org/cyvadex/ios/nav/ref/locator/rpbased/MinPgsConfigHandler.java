/*
 * Configuration checker that parses the value as an int into the owning locator's retryCount and
 * always returns true.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class MinPgsConfigHandler
  implements ValueChecker
{
  public final AbstractLocator owner;

  public MinPgsConfigHandler(AbstractLocator locator)
  {
    this.owner = locator;
  }

  @Override
  public boolean check(String key, String val) {
    this.owner.retryCount = Integer.parseInt(val);
    return true;
  }

}
