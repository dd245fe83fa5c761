package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Re-sets the first threshold.
 */
public class FloatConfigListener implements ValueChecker {

    public final DualSourceLocator owner;

    public FloatConfigListener(DualSourceLocator locator) {
        super();
        this.owner = locator;
    }

    /**
     * Parses the new value for a new threshold.
     *
     * @param key Key whose value is to be changed.
     * @param newValue New value for the first threshold.
     * @return <code>true</code> the new value should replace the old value.
     */
    @Override
    public boolean check(String key, String newValue) {

		try {
			DualSourceLocator.setFirstThreshold(owner, Float.parseFloat(newValue));
		} catch (NumberFormatException e) {
			DualSourceLocator.setFirstThreshold(owner, 0.5f);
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
	    i = 12;
	    break;
	  case 1:
	    i = 44;
	    break;
	  case 2:
	    i = 4;
	    break;
	  case 3:
	    i = 100;
	    break;
	  default:
	    i = 120;
	  }
	  ac[j] = (char)(c ^ i);}
	String s = (new String(ac)).intern();
	strings = s;
	}
}
