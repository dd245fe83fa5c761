/*
 * Background thread that repeatedly asks the owner's locator for a position and pushes it to that
 * locator's position listener, optionally through the owner's relay. The sleep interval is read
 * from configuration when the thread is built. run returns at once if no position listener is set.
 * Otherwise it initialises the owner and loops while the owner's source is not ready.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;

public class PositionPoller extends Thread {

	public static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode("")
	};

	public final SecondaryStrategy owner;
	public long interval = 1000;

	public PositionPoller(SecondaryStrategy wifiStrategy) {
		this.owner = wifiStrategy;
		try {
			// STRINGS[2] is the setting looked up and STRINGS[1] its default text. A value that is
			// not a whole number falls back to 1000 ms with a warning.
			this.interval = Long.parseLong(ConfigManager.store.getOrDefault(
					STRINGS[2], STRINGS[1]));
		} catch (NumberFormatException e) {
			interval = 1000;
			DualSourceLocator.getLogger().warn(STRINGS[3]);
		}
	}

	// Decodes an encoded text constant.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 71 : mod == 1 ? 72 : mod == 2 ? 101 : mod == 3 ? 9 : 103));
		}
		return new String(chars).intern();
	}

	@Override
	public void run() {
		if (DualSourceLocator.getPositionListener(SecondaryStrategy.getLocator(owner)) == null) {
			return;
		}
		owner.init();
		DualSourceLocator.getLogger().info(STRINGS[0]);
		while (!owner.source.isReady()) {
			// With a relay, only valid estimates go into it, and the relay's output is forwarded
			// only when it is non-null and valid. Without a relay, whatever locate returns is
			// forwarded directly.
			if (SecondaryStrategy.getRelay(owner) != null) {
				Position3D estimate = SecondaryStrategy.getLocator(owner).locate();
				if (estimate == null) {
					continue;
				}
				if (estimate.valid) {
					SecondaryStrategy.getRelay(owner).setPosition(estimate);
					Position3D relayed = SecondaryStrategy.getRelay(owner).getPosition();
					if (relayed != null && relayed.valid) {
						DualSourceLocator.getPositionListener(SecondaryStrategy.getLocator(owner)).setPosition(relayed);
					}
				}
			} else {
				DualSourceLocator.getPositionListener(SecondaryStrategy.getLocator(owner))
						.setPosition(SecondaryStrategy.getLocator(owner).locate());
			}
			// An interrupt is only logged; it does not end the loop.
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				DualSourceLocator.getLogger().debug(e.getStackTrace());
			}
		}
	}
}
