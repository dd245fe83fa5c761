/*
 * Configuration checker for the locator's rssiWeight. It parses the value as a float, stores it,
 * and turns on the R term (diffApRef in the score denominator) only when the weight is nonzero.
 * Text that is not a number logs a warning, returns false and leaves both fields unchanged.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ScaleConfigHandler
  implements ValueChecker
{
  public final ReferencePointLocator owner;
  public static final String warning = enc("");

  public ScaleConfigHandler(ReferencePointLocator locator)
  {
    this.owner = locator;
  }

  @Override
  public boolean check(String str, String val)
  {
    boolean result = true;
    try {
      ReferencePointLocator.setRssiWeight(this.owner, Float.parseFloat(val));
      // Reads back the stored weight, so "0" sets the weight to 0 and useRTerm to false, while
      // "0.5" turns the term on.
      ReferencePointLocator.setUseRTerm(this.owner, ReferencePointLocator.getRssiWeight(this.owner) != 0.0F);
    } catch (NumberFormatException nfe) {
      ReferencePointLocator.getLogger().warn(warning);
      result = false;
    }
    return result;
  }

  private static String enc(String text) {
    char[] chars = text.toCharArray();
    for (int index = 0; 
        chars.length > index; 
        index++) {
      chars[index] = (char)(chars[index] ^ " <+T|".charAt(index % 5));
		}
    return new String(chars).intern();
  }

}
