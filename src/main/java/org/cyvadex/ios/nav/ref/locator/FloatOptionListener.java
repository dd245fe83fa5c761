/*
 * Applies a configured number as the maximum distance of a DualSourceLocator's diagnostics,
 * logging a warning and using 1000 when the text does not parse.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Numeric value checker class, implementing {@link ValueChecker} interface and used by {@link DualSourceLocator}
 * 
 * 
 */
public class FloatOptionListener implements ValueChecker {
	
	public final static String[] keys;
	public final DualSourceLocator owner;
	
	static {
		// Fills two keys: each pass XORs the chars of q with a repeating five-entry mask and
		// interns the result, the first into slot 0 and the second into slot 1.
		int i=-1;
		int j=0;
		String[] values = new String[2];
		String q="";
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 108;
					break;
				case 2:
					mask = 79;
					break;
				case 3:
					mask = 61;
					break;
				default:
					mask = 101;
					break;
				}
				chars[d] ^= mask;
			}

			q = new String(chars).intern();
			if(i!=0) {
				values[j] = q;
				q = "";
				i= 0;
				j= 1;			
			} else {
				values[j] = q;
				break;					
			}
		}
		keys = values;
	}
	
	public FloatOptionListener(final DualSourceLocator owner) {
		this.owner = owner;
	}

	@Override
	public boolean check(String key, String value) {
		// Without diagnostics nothing is set, yet check still returns true.
		if (DualSourceLocator.getDiagnostics(owner) != null) {
			try {
				// parseFloat trims whitespace and accepts forms such as "12.5", "1e3" or "NaN"; a
				// null value throws NullPointerException, which this catch does not handle.
				DualSourceLocator.getDiagnostics(owner).setMaxDistance(Float.parseFloat(value));
			} catch (NumberFormatException e) {
				// The warning joins keys[0], the raw value and keys[1].
				DualSourceLocator.getLogger().warn(new StringBuilder()
						.append(keys[0]).append(value).append(keys[1]).toString());
				DualSourceLocator.getDiagnostics(owner).setMaxDistance(1000.0F);
			}	
		}
		return true;
	}

}
