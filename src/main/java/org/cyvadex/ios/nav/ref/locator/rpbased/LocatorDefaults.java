package org.cyvadex.ios.nav.ref.locator.rpbased;

public final class LocatorDefaults {
  
  public static final String defaultSix = Float.toString(6.0F);
  public static final String defaultFour = Float.toString(4.0F);
  public static final String defaultTen = Float.toString(10.0F);
  public static final String defaultZero = Integer.toString(0);
  /** Whether the fingerprint tiles are reloaded around the position (off unless configured). */
  public static final String RELOADING = org.cyvadex.ios.common.Keys.FALSE_TEXT;

}
