/*
 * A background thread that keeps trying to connect an ExternalLocator's client, sleeping between
 * tries, until the client reports itself connected. The static block builds the two debug messages
 * it logs.
 */
package org.cyvadex.ios.nav.ref.locator.external;

public class GpsPollerThread extends Thread
{
	public final ExternalLocator source;
	public static final String[] strings;

	public GpsPollerThread(ExternalLocator loc) {
		super();
		source = loc;
	}
	@Override
	public void run() {
		// The connection is tested before each wait, so a client that is already connected makes
		// run return at once. An interrupt is only logged, and the next attempt still runs.
		while (!ExternalLocator.getClient(source).isConnected()) {
			try { Thread.sleep(ExternalLocator.getMaxRetries(source)); }
			catch (InterruptedException e) { ExternalLocator.getLogger().debug(strings[0]); }
			ExternalLocator.getLogger().debug(strings[1]);
			ExternalLocator.attemptConnect(source);
		}
	}

	static {
		// Fills slot 0 and then slot 1 of the message array, passing each string through a
		// five-key XOR cycle before interning it.
		int loc, par; String tmp = "";
		String[] strips = { "", "" };
		for (loc = -1, par = 0; ; ) {
			char[] chars = tmp.toCharArray();
			int px = chars.length;
			for (int i = 0; px > i; ++i) {
				char c1 = chars[i];
				switch (i % 5) {
					case 0:
						c1 ^= 'A';
						break;
					case 1:
						c1 ^= '%';
						break;
					case 2:
						c1 ^= 9;
						break;
					case 3:
						c1 ^= 51;
						break;
					default:
						c1 ^= 'N';
				}
				chars[i] = c1;
			}
			tmp = new String(chars).intern();
			if (loc == 0) {
				strips[par] = tmp;
				break;
			}
			strips[par] = tmp;
			tmp = "";
			loc = 0;
			par = 1;
		}
		strings = strips;
	}
}
