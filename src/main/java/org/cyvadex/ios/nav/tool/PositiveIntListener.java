/*
 * Validates the bin count: the text is parsed into owner.binCount, must be at least 1, and
 * AppConfig.forceFit then runs on the owner.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class PositiveIntListener implements ValueChecker {
	public static final String strings;
	
	public final AppConfig owner;
	
	public PositiveIntListener(AppConfig owner) { this.owner = owner; }

	@Override
	public boolean check(String key, String value) {
		try {
			owner.binCount = Integer.parseInt(value);
			if(owner.binCount < 1) throw new Exception();
			AppConfig.forceFit(owner);
		} catch(Exception e) {
			AppConfig.getLog(owner)
					 .error(strings);
			owner.binCount = 1;
			return false;
		}
		return true;
	}

	static {
		char[] c = "".toCharArray();
		int i = 0;
		for(final int length = c.length; length > i; ++i) {
			final int val = Character.valueOf(c[i]);
			final int key = i % 5;
			c[i] = (char) (val ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 97 : 22) : 60) : 14) : 58));
		}
		strings = new String(c).intern();
	}
}
