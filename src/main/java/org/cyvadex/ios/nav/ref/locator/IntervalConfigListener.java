package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Updates the owner's timeout when the interval setting changes.
 */
public class IntervalConfigListener implements ValueChecker {

    public final LocationStatusTracker owner;

    public IntervalConfigListener(LocationStatusTracker updater) {
        super();
        owner = updater;
    }

    /**
     * Handles new value for the update interval.
     *
     * @param key configuration key to check.
     * @param newValue new value for the key.
     * @return should this value be set or not?
     * @category ValueChecker interface
     */
    @Override
    public final boolean check(String key, String newValue) {
		try {
			LocationStatusTracker.setTimeoutMs(owner, (Long.parseLong(newValue) * 10));
		} catch (NumberFormatException e) {
			LocationStatusTracker.getLog().warn(strings);
			LocationStatusTracker.setTimeoutMs(owner, 5000);
		}
	
		return true;
    }


	public static final String strings;
    static
    {
        int i;
char ac[] = "".toCharArray();
for (int j = 0; ac.length > j; j++) {
  char c = ac[j];
  switch (j % 5) {
  case 0:
    i = 28;
    break;
  case 1:
    i = 9;
    break;
  case 2:
    i = 60;
    break;
  case 3:
    i = 85;
    break;
  default:
    i = 42;
  }
  ac[j] = (char)(c ^ i);}
String s = (new String(ac)).intern();
strings = s;
    }
}
