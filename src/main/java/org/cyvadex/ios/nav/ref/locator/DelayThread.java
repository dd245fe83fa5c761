/*
 * A thread that only sleeps for delayMillis and then ends, so joining it waits out that delay. An
 * interrupt cuts the sleep short, logs a trace message through TimedWorker's logger and ends the
 * thread without setting the interrupt flag again.
 */
package org.cyvadex.ios.nav.ref.locator;

public class DelayThread extends Thread {


	public DelayThread(long delayExpiration) {
		this.delayMillis = delayExpiration;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			TimedWorker.getLogger().trace(message);
		}
	}

	public long delayMillis;

	public final static String message;
	static {
		char[] chars = "".toCharArray();
		int xork;
		int len = chars.length;

		for( int i = 0; i < len; i++ ) {
			xork = 0;
			switch(i % 5) {
				case 0: xork = 79; break;
				case 1: xork = 93; break;
				case 2: xork = 78; break;
				case 3: xork = 64; break;
				case 4: xork =  2; break;
			}
			chars[i] = (char) (chars[i] ^ xork);
		}
		message = new String( chars ).intern();
	}
}
