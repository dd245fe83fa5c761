/*
 * Publishes positions for a SiteLocator on a fixed interval. run stops the locator's worker and
 * publishes the last known position once. It then repeats, until the locator's stopped flag is
 * set: sleep, recompute a fused position and publish it, passing it through the position filter
 * first when one is set. The interval is read from config once, when the thread is constructed.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position2D;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Periodically recomputes the locator's position, runs it through the
 * position filter if one is set and publishes the result.
 */
public class PositionPollThread extends Thread {

	public static final String[] strings;

	public final SiteLocator locator;
	public final long intervalMillis;

	static {
		String[] decoded = new String[5];
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = "".toCharArray();
			int xork;
			int len = chars.length;

			for (int i = 0; i < len; i++) {
				switch (i % 5) {
					case 0: xork = 24; break;
					case 1: xork = 26; break;
					case 2: xork = 123; break;
					case 3: xork = 10; break;
					default: xork = 68; break;
				}
				chars[i] = (char) (chars[i] ^ xork);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	public PositionPollThread(SiteLocator locator) {
		this.locator = locator;
		// Long.parseLong throws NumberFormatException on a non-numeric setting, in the thread that
		// creates this object.
		this.intervalMillis = Long.parseLong(ConfigManager.store.getOrDefault(strings[4], strings[3]));
	}

	@Override
	public void run() {
		boolean running = TimedWorker.running;
		// Without a current site there is nowhere to publish, so the thread logs a warning and
		// ends at once.
		if (locator.currentSite == null) {
			SiteLocator.getLog().warn(strings[0]);
			return;
		}
		locator.stopWorker();
		locator.currentSite.publish(locator.lastPosition);
		SiteLocator.getLog().debug(strings[2]);

		if (running || !locator.stopped) {
			// The do-while body runs once even if stopped is already set. Each continue below
			// jumps to the stopped check rather than past it.
			do {
				try {
					Thread.sleep(intervalMillis);
				} catch (InterruptedException e) {
					// An interrupt only shortens one sleep and is logged; it does not end the
					// loop.
					SiteLocator.getLog().trace(strings[1]);
				}
				// compute new position
				locator.lastPosition = locator.computeFusedPosition();

				// run through the filter pipeline if we have a position
				if (locator.lastPosition != null) {
					if (SiteLocator.getPositionFilter(locator) != null) {
						Position2D position = locator.lastPosition;
						// A null or invalid fused position is not fed to the filter, and a null or
						// invalid filter output is not published.
						if (position == null || !position.valid) {
							continue;
						}
						SiteLocator.getPositionFilter(locator).update(locator.lastPosition);
						locator.lastPosition = SiteLocator.getPositionFilter(locator).getPosition();
						Position3D filtered = locator.lastPosition;
						if (filtered == null || !filtered.valid) {
							continue;
						}
						locator.currentSite.publish(filtered);
						if (!running) {
							continue;
						}
					}
					locator.currentSite.publish(locator.lastPosition);
				}
			} while (!locator.stopped);
		}
	}
}
