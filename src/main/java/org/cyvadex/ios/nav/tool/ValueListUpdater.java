package org.cyvadex.ios.nav.tool;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ValueListUpdater implements ValueChecker {

	/** Owner config holding proeprties */
	public final AppConfig owner;

	/** Delimiters splitting list of values */
	public static final String delimiters = decode("");

	/**
	 * Removes the XOR mask from a stored string constant
	 * 
	 * @param masked
	 *            masked form of the constant
	 * 
	 * @return the plain constant
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int idx = 0; chars.length > idx; idx++) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 46;
				break;
			case 2:
				key = 100;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = 106;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates an instance of the value list updater.
	 * 
	 * @param host
	 *            is the config whose values are updated.
	 */
	public ValueListUpdater(AppConfig host) {
		owner = host;
	}

	/**
	 * Checks one value provided by a Property object.
	 * 
	 * @param name
	 *            is a name of the property to test.
	 * 
	 * @param value
	 *            is a value to check.
	 * 
	 * @return true if a value for the property is valid else false.
	 */
	@Override
	public boolean check(String name, String value) {
		// Values must be a delimited list of floats
		boolean result = false;
		try {
			StringTokenizer tokens = new StringTokenizer(value,delimiters);

			int fieldCount = tokens.countTokens();
			int vectIndex = 0;
			float lastValue = 0.0f;
			while (fieldCount > vectIndex) {
				lastValue = Float.parseFloat((tokens.nextToken()).trim());
				owner.models[vectIndex].third[0] = lastValue;
				vectIndex++;
			}
			// The last value fills the remaining entries
			if (vectIndex > 0) {
				while (owner.models.length > vectIndex) {
					owner.models[vectIndex].third[0] = lastValue;
					vectIndex++;
				}
			}
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}
}
