package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Re-sets the second threshold.
 */
public class ThresholdConfigListener implements ValueChecker {

    public final DualSourceLocator owner;

    public ThresholdConfigListener(DualSourceLocator locator) {
        super();
        this.owner = locator;
    }

    /**
     * Parses the new value for a new threshold.
     *
     * @param key Key whose value is to be changed.
     * @param newValue New value for the second threshold.
     * @return <code>true</code> the new value should replace the old value.
     */
    @Override
    public boolean check(String key, String newValue) {
		try {
			DualSourceLocator.setSecondThreshold(owner, Float.parseFloat(newValue));
		} catch (NumberFormatException e) {
			DualSourceLocator.setSecondThreshold(owner, 0.5f);
			DualSourceLocator.getLogger().warn(strings);
		}
	
		return true;
    }


	public final static String strings;

    static
    {
        int i;
char ac[] = "".toCharArray();
for (int j = 0; ac.length > j; j++) {
  char c = ac[j];
  switch (j % 5) {
  case 0:
    i = 107;
    break;
  case 1:
    i = 60;
    break;
  case 2:
    i = 26;
    break;
  case 3:
    i = 9;
    break;
  default:
    i = 22;
  }
  ac[j] = (char)(c ^ i);}
String s = (new String(ac)).intern();
strings = s;
    }
}
