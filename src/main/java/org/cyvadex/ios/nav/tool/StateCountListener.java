/*
 * Validates a configured state count for a ViterbiDecoder. It writes the parsed value straight
 * into the decoder's states field and replaces missing, unparsable or too-small values with 5.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class StateCountListener implements ValueChecker {
	public static final String message;

	public final ViterbiDecoder owner;

	public StateCountListener(final ViterbiDecoder p) {
		owner = p;
	}

	@Override
	public boolean check(final String key, final String value) {
		
		try {
			// The parsed value is stored before it is checked, so 1 sits in owner.states until the
			// catch resets it. For example, "3" gives states 3 and true, while "1" or "abc" give
			// states 5 and false.
			owner.states = Integer.parseInt(value);
			if (owner.states <= 1) {
				throw new Exception();
			}
		} catch (final Exception ex) {
			ViterbiDecoder.getLogger(owner).error(message);
			// fall back to the default
			owner.states = 5;
			return false;
		}
		return true;
	}

	static {
	    String encoded = "";
	    String decoded = null;
	    char[] chars = encoded.toCharArray();
	    for (int pos = 0, length = chars.length; length > pos; pos++) {
	        char c;
	        switch (pos % 5) {
                case 0:
                    c = 34;
                    break;
                case 2:
                    c = 68;
                    break;
                case 3:
                    c = 87;
                    break;
                case 1:
                    c = 48;
                    break;
                default:
                    c = 97;
                    break;
            }
	        c = (char) (c ^ chars[pos]);
	        chars[pos] = c;
	    }
	    decoded = new String(chars).intern();
	    message = decoded;
	}
}
