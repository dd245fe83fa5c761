/*
 * Converts MAC addresses between text and a long. A string table, built once when the class loads,
 * supplies the separator that parsing splits on and the template that formatting writes digits
 * into.
 */
package org.cyvadex.ios.nav.dev;

import java.util.StringTokenizer;

/**
 * Utility class which implements static MAC address manipulation methods.
 * 
 */
public final class MacAddressUtil {
	/**
	 * Index 0 holds the separator characters for parseMac, and index 1 holds the template copied
	 * by formatMac.
	 */
	public static final String[] strings;

	/**
	 * A null argument gives 0. Each token is read as hex and shifted in eight bits at a time.
	 */
	public static final long parseMac(String mac) {
		if (mac == null) {
			return 0;
		}

		long result = 0;

		StringTokenizer st = new StringTokenizer(mac, strings[0]);

		if (st.hasMoreTokens()) {
			do {
				String s = st.nextToken();
				// Example: tokens "0A" then "1B" give (0x0A << 8) + 0x1B = 0x0A1B.
				result = (result << 8) + Integer.parseInt(s, 16);
			} while (st.hasMoreTokens());
		} else {
			result = Long.parseLong(mac, 16);
		}

		return result;
	}

	/**
	 * Writes the hex digits of i from last to first into a copy of the template, starting at index
	 * 16, so the template needs at least 17 characters. Positions that receive no digit keep the
	 * template's characters.
	 */
	public static final String formatMac(long i) {
		boolean bool = MeasurementPack.flag;
		StringBuffer sb = new StringBuffer(strings[1]);
		String s = Long.toHexString(i);
		int j = s.length() - 1;
		int seek = 16;

		for (int k = 0; bool || j >= 0; j--, k++) {
			char c = Character.toUpperCase(s.charAt(j));
			sb.setCharAt(seek, c);
			// The step alternates 1 and 2, so the digits land in pairs at 16,15 then 13,12 and so
			// on. For 0xAB, 'B' goes to 16 and 'A' to 15.
			seek -= 1 + (k & 0x1);
		}

		return sb.toString();
	}

    static {
        // Builds the table one entry per pass. Each pass XORs the characters with a key that
        // cycles every five positions and stores the result at index. The state switch then
        // advances index and publishes the array after the last slot.
        String[] decoded = new String[2];
        String encoded = "";
        int state = -1;
        int index = 0;
        while (true) {
            char[] cs = encoded.toCharArray();
            int length = cs.length;
            for (int pos = 0; length > pos; pos++) {
                char c = cs[pos];
                char key;
                switch (pos % 5) {
                case 0:
                    key = 'F';
                    break;
                case 1:
                    key = '|';
                    break;
                case 2:
                    key = 'N';
                    break;
                case 3:
                    key = '\t';
                    break;
                default:
                    key = 'c';
                    break;
                }
                cs[pos] = (char) (c ^ key);
            }
            String value = new String(cs);
            value = value.intern();
            switch (state) {
            case 0:
                decoded[index] = value;
                strings = decoded;
                break;
            default:
                decoded[index] = value;
                encoded = "";
                state = 0;
                index = 1;
                continue;
            }
            break;
        }
    }
}
