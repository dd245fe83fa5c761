/*
 * Holds a configured text value for the owning locator and builds its positionTracker from it
 * through PositionSourceFactory. check only records the value, while checkPair records it and
 * rebuilds the tracker at once. isReady rebuilds from the last recorded value, so a check or
 * checkPair call must come first for it to use configured text. Every key and value is accepted.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.nav.pos.PositionSourceFactory;

public class LocatorConfigHandler
  implements PropertyValidator, Checkable
{
  public String value;
  public final AbstractLocator owner;

  public LocatorConfigHandler(AbstractLocator locator)
  {
    this.owner = locator;
  }

  @Override
  public boolean check(String key, String value) {
    this.value = value;
    return true;
  }

  @Override
  public boolean checkPair(String key, String value)
  {
    this.value = value;
    this.owner.positionTracker = PositionSourceFactory.createSource(value);
    return true;
  }

  @Override
  public boolean isReady() {
    this.owner.positionTracker = PositionSourceFactory.createSource(this.value);
    return true;
  }

  @Override
  public boolean validateKey(String key) {
    return true;
  }
}
