/*
 * A background thread that retries a WSNNavigator's connection until it reports connected,
 * sleeping between attempts. The static block prepares the two debug messages it logs.
 */
package org.cyvadex.ios.nav.ref.locator.external;

public class WsnPollerThread extends Thread
{
	public final WSNNavigator navigator;
	public static final String[] strings;

	public WsnPollerThread(WSNNavigator unit) {
		super();
		navigator = unit;
	}

	@Override
	public void run() {
		// The connection is checked before each wait. An interrupt only logs a message, and the
		// next attempt still runs.
		while (!WSNNavigator.getConnection(navigator).isConnected()) {
			try { Thread.sleep(WSNNavigator.getPort(navigator)); }
			catch (InterruptedException e) { WSNNavigator.getLogger().debug(strings[1]); }
			WSNNavigator.getLogger().debug(strings[0]);
			WSNNavigator.tryConnect(navigator);
		}
	}
	
	static {
		// Fills slot 0 and then slot 1 of the message array, passing each string through a
		// five-key XOR cycle.
		int tx, sx; String tmp = "";
		String[] batches = { "", "" };
		for (tx = -1, sx = 0; ; ) {
			char[] chars = tmp.toCharArray();
			int nx = chars.length;
			for (int i = 0; nx > i; ++i) {
				char c1 = chars[i];
				switch (i % 5) {
					case 0:
						c1 ^= ':';
						break;
					case 1:
						c1 ^= 74;
						break;
					case 2:
						c1 ^= 'e';
						break;
					case 3:
						c1 ^= 126;
						break;
					default:
						c1 ^= 'H';
				}
				chars[i] = c1;
			}
			tmp = new String(chars).intern();
			if (tx == 0) {
				batches[sx] = tmp;
				break;
			}
			batches[sx] = tmp;
			tmp = "";
			tx = 0;
			sx = 1;
		}
		strings = batches;
	}
}
