package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the signal level above which a {@link RssiFilter} hands its filtered pack on. */
public class MacListener implements ValueChecker {

	public final RssiFilter owner;

	public MacListener(RssiFilter owner) {
		this.owner = owner;
	}

	public boolean check(String key, String value) {
		try {
			RssiFilter.setThreshold(owner, Short.parseShort(value));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
