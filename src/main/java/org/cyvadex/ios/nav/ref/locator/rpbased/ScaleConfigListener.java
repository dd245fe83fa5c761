/*
 * Configuration callback that turns a setting value into a loose and tight factor pair on a
 * ReferencePointLocator. One table entry selects 1.3 and 1.6, another selects 1.05 and 1.3, and
 * any other value selects 1.3 and 1.3. The value is always accepted.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ScaleConfigListener implements ValueChecker
{
	public static final String[] strings;

	// the string table is kept XOR-encoded
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0: key = 89; break;
				case 1: key = 96; break;
				case 2: key = 47; break;
				case 3: key = 29; break;
				default: key = 26; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

    public final ReferencePointLocator config;
	
	public ScaleConfigListener(ReferencePointLocator config) 
	{
		this.config = config;
	}

	@Override
	public boolean check(String name, String value) 
	{
		// When FlagHolder.altered is set, a matching value does not return early, so the default
		// pair below overwrites it.
		boolean altered = FlagHolder.altered;
		if (strings[0].equals(value)) {
			ReferencePointLocator.setLooseFactor(this.config, 1.3f);
			ReferencePointLocator.setTightFactor(this.config, 1.6f);
			if (!altered) {
				return true;
			}
		}
		if (strings[1].equals(value)) {
			ReferencePointLocator.setLooseFactor(this.config, 1.05f);
			ReferencePointLocator.setTightFactor(this.config, 1.3f);
			if (!altered) {
				return true;
			}
		}
		// Also reached for a null value, because equals on a table entry returns false for null.
		ReferencePointLocator.setLooseFactor(this.config, 1.3f);
		ReferencePointLocator.setTightFactor(this.config, 1.3f);
		
		return true;
	}
}
