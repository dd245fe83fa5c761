/*
 * Parses each value as an int and stores it as the bound WiFiFingerprintLocator's maximum AP
 * count. Text that does not parse throws NumberFormatException out of check; every other value
 * returns true.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class CountSetting implements ValueChecker {
	public final WiFiFingerprintLocator settings;

	public CountSetting(WiFiFingerprintLocator settings) {
		this.settings = settings;
	}
	
	@Override
	public boolean check(String key, String value) {
		WiFiFingerprintLocator.setMaxApCount(settings, Integer.parseInt(value));
		return true; 	
	}
}
