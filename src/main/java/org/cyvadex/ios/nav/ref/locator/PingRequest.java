package org.cyvadex.ios.nav.ref.locator;

/**
 * Asks the locators' listeners for the current estimate (the last event of a cycle).
 */
public final class PingRequest extends TimedRecord {

	public String toString() {
		return getStartMillis() + "\n";
	}
}
