/*
 * Applies named integer settings to a GridSampler. check compares the attribute name, ignoring
 * case, with the keys table and passes the parsed value to the matching static GridSampler setter
 * on target. The static initializer fills keys before any check runs.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ParamSetter implements ValueChecker {

	public static final String[] keys;

	public final GridSampler target;

	public ParamSetter(GridSampler sampler) {
		target = sampler;
	}

	/**
	 * @see org.cyvadex.ios.common.conf.ValueChecker#check(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean check(String att, String val) {
		// When WeightedLocator.guardCount is zero, the first match returns true. Otherwise every
		// matching branch runs and the method returns false.
		int _disc = WeightedLocator.guardCount;

		if (keys[0].equalsIgnoreCase(att)) {
			// A non-numeric val makes Integer.parseInt throw NumberFormatException, so this setter
			// is not reached.
			GridSampler.setMaxRange(target, Integer.parseInt(val));
			if (_disc == 0) {
				return true;
			}
		}

		if (keys[2].equalsIgnoreCase(att)) {
			GridSampler.setGridSpacing(target, Integer.parseInt(val));
			if (_disc == 0) {
				return true;
			}
		}

		if (keys[1].equalsIgnoreCase(att)) {
			GridSampler.setDensity(target, Integer.parseInt(val));
			if (_disc == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds three strings in turn, XORing each character with keyAt. call steps from -1 to 0 to
	 * 1, and the third pass returns the array.
	 */
	private static final String[] decodeKeys() {
		String[] result = new String[3];

		char chars[];
		int start, len;

		String xstr = "";
		int call = -1;
		int ndx = 0;

		for (;;) {
			start =  0; 
			chars =  xstr.toCharArray(); 
			len = chars.length;  

			for (int i = start; len > i; i++) {
				chars[i] = (char) (chars[i] ^ keyAt(i));
			}

			String decoded = new String(chars).intern();

			switch (call) {
			case 0:
				result[ndx++] = decoded;
				call = 1;
				break;
			case 1:
				result[ndx++] = decoded;
				return result;
			default:
				result[ndx++] = decoded;
				call = 0;
			}

		}
	}

	/**
	 * The key repeats every five positions. For example, index 7 gives 7 % 5 = 2, so 37.
	 */
	private static final int keyAt(int index) {
		switch (index % 5) {
		case 0:
			return 29;
		case 1:
			return 92;
		case 2:
			return 37;
		case 3:
			return 70;
		}
		return 108;
	}

	static {
		keys = decodeKeys();
	}
}
