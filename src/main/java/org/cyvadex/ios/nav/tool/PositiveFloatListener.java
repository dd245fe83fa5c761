/*
 * Validates the bandwidth setting, which must parse as a float above zero. Unparsable or
 * non-positive text logs an error, resets bandwidth to 2.0 and returns false.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class PositiveFloatListener implements ValueChecker {
	public static final String strings;
	
	public final AppConfig owner;
	
	public PositiveFloatListener(AppConfig ac) { owner = ac; }

	@Override
	public boolean check(String k, String aVal) {
		try {
			// The value is assigned before the check, so a bad value sits in the field until the
			// catch replaces it; "0" ends as 2.0.
			owner.bandwidth = Float.parseFloat(aVal);
			if(owner.bandwidth <= 0.0f) throw new Exception();
			return true;
		} catch(Exception e) {
			AppConfig.getLog(owner)
					 .error(strings);
			owner.bandwidth = 2.0f;
			return false;
		}
	}

	static {
		char[] c = "".toCharArray();
		int i = 0;
		for(final int length = c.length; length > i; ++i) {
			char val = c[i];
			int key = i % 5;
			c[i] = (char) (Integer.valueOf(val) ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 123 : 28) : 16) : 78) : 97));
		}
		strings = new String(c).intern();
	}
}
