package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Re-sets the third threshold.
 */
public class ErrorConfigListener implements ValueChecker {

    public final DualSourceLocator owner;

    public ErrorConfigListener(DualSourceLocator locator) {
        super();
        this.owner = locator;
    }

    /**
     * Parses the new value for a new threshold.
     *
     * @param key Key whose value is to be changed.
     * @param newValue New value for the third threshold.
     * @return <code>true</code> the new value should replace the old value.
     */
    @Override
    public boolean check(String key, String newValue) {
		try {
			DualSourceLocator.setThirdThreshold(owner, Float.parseFloat(newValue));
		} catch (NumberFormatException e) {
			DualSourceLocator.setThirdThreshold(owner, 0.3f);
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
	    i = 75;
	    break;
	  case 1:
	    i = 66;
	    break;
	  case 2:
	    i = 31;
	    break;
	  case 3:
	    i = 18;
	    break;
	  default:
	    i = 2;
	  }
	  ac[j] = (char)(c ^ i);}
	String s = (new String(ac)).intern();
	strings = s;
	}
}
