/*
 * Configuration callback that sets the scanner's list of accepted MAC addresses. Depending on the
 * value, check clears the list, loads it from a file, or parses a separated list of hex addresses.
 * Every address is also put into the scanner's MAC map, which is created on first use. The
 * resulting array goes to applyMacs and is stored as the scanner's MAC list. After a file load,
 * its contents are written back to configuration as a comma-joined list, and skipNext is set so
 * the next check call returns without parsing.
 */
package org.cyvadex.ios.nav.dev;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Allows for runtime configuration of MAC addresses.
 */
public class MacListListener implements ValueChecker {
	public static final String[] strings;
	public final MacScanController scanner;

	public MacListListener(MacScanController s) {
		this.scanner = s;
	}
	
	/**
	 * Returns every key in the scanner's MAC map after adding the file's entries, including keys
	 * put there earlier, in HashMap order. It returns null if the map was never created.
	 */
	private long[] loadMacFile(String s) {
		boolean flag = MeasurementPack.flag;
		StringBuffer sb = new StringBuffer();

		try {
			// The file path is the configured directory property joined directly to the given
			// name, with no separator added.
			FileReader fr = new FileReader(String.valueOf(ConfigManager.store.getProperty(strings[3])) + s);
			BufferedReader br = new BufferedReader(fr);
			String line;

			// Each line must be one hex address; a malformed line ends the load through the catch
			// below.
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(',');
				long l = Long.parseLong(line, 16);
				if (MacScanController.getMacMap(scanner) == null) {
					MacScanController.setMacMap(scanner, new HashMap());
				}
				
				MacScanController.getMacMap(scanner).put(l, l);
			}

			if (MacScanController.getMacMap(scanner) == null) {
				return null;
			}

			// Drops the trailing comma before storing the joined list. skipNext stops the next
			// check call from parsing.
			if (sb.length() != 0) {
				sb.deleteCharAt(sb.length() - 1);
				scanner.skipNext = true;
				ConfigManager.store.putProperty(strings[1], sb.toString());
			}

			long l[] = new long[MacScanController.getMacMap(scanner).size()];
			int i = 0;
			Iterator it = MacScanController.getMacMap(scanner).keySet().iterator();

			if (flag || it.hasNext()) {
				do {
					long val = ((Long)it.next()).longValue();
					l[i] = val;
					i++;

					if (scanner.log.isDebugEnabled()) {
						scanner.log.debug(strings[0] + i + strings[2]
										+ MacAddressUtil.formatMac(val));
					}
				} while (it.hasNext());
			}

			return l;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean check(String key, String value) {
		boolean flag = MeasurementPack.flag;

		// Consumes the one-shot flag set by loadMacFile and leaves the current list untouched.
		if (scanner.skipNext) {
			scanner.skipNext = false;
			return true;
		}

		// The tokenizer is built before any keyword test; it is only used by the list branch.
		StringTokenizer st = new StringTokenizer(value, strings[7]);
		long[] l;

		parse: {
			// The clear keyword drops the MAC map and passes a null list on to the scanner.
			if (value.equalsIgnoreCase(strings[4])) {
				MacScanController.setMacMap(scanner, null);

				if (!flag) {
					l = null;
					break parse;
				}
			}

			// For the file keyword, the value itself is used as the file name under the configured
			// directory.
			if (value.equalsIgnoreCase(strings[6])) {
				l = loadMacFile(value);

				if (!flag) {
					break parse;
				}
			}

			int count = st.countTokens();
			l = new long[count];

			if (scanner.log.isDebugEnabled()) {
				scanner.log.debug(strings[5] + l.length);
			}

			int i = 0;

			// With flag false and no tokens, the loop is skipped and a zero-length array is
			// applied.
			if (flag || i < count) {
				do {
					// Tokens are trimmed and read as hex, so " 0a1b" becomes 0xA1B (2587).
					l[i] = Long.parseLong(st.nextToken().trim(), 16);
					if (MacScanController.getMacMap(scanner) == null) {
						MacScanController.setMacMap(scanner, new HashMap());
					}

					MacScanController.getMacMap(scanner).put(l[i], l[i]);

					if (scanner.log.isDebugEnabled()) {
						scanner.log.debug(strings[0] + i + strings[2] + MacAddressUtil.formatMac(l[i]));
					}
				} while (++i < count);
			}
		}

		scanner.applyMacs(l);
		MacScanController.setMacList(scanner, l);

		if (value.equalsIgnoreCase(strings[4])) {
			MacScanController.setMacList(scanner, null);
		}

		return true;
	}

	static {
		String[] decoded = new String[8];
		String encoded = "";
		int state = -1;
		int index = 0;
		while (true) {
			char[] cs = encoded.toCharArray();
			int length = cs.length;
			for (int pos = 0; length > pos; pos++) {
				char c = cs[pos];
				switch (pos % 5) {
				case 0:
					c = (char) (c ^ 0xa);
					break;
				case 1:
					c = (char) (c ^ 0x6a);
					break;
				case 2:
					c = (char) (c ^ 0x9);
					break;
				case 3:
					c = (char) (c ^ 0x59);
					break;
				default:
					c = (char) (c ^ 0x12);
				}
				cs[pos] = c;
			}
			String value = new String(cs).intern();
			switch (state) {
			case 0:
				decoded[index] = value;
				encoded = "";
				state = 1;
				index = 2;
				continue;
			case 1:
				decoded[index] = value;
				encoded = "";
				state = 2;
				index = 3;
				continue;
			case 2:
				decoded[index] = value;
				encoded = "";
				state = 3;
				index = 4;
				continue;
			case 3:
				decoded[index] = value;
				encoded = "";
				state = 4;
				index = 5;
				continue;
			case 4:
				decoded[index] = value;
				encoded = "";
				state = 5;
				index = 6;
				continue;
			case 5:
				decoded[index] = value;
				index = 7;
				encoded = "";
				state = 6;
				continue;
			case 6:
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
