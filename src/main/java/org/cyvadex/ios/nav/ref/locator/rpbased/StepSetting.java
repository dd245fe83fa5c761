/*
 * Parses each value as a float into the bound WiFiFingerprintLocator's threshold. An unparsable
 * value throws NumberFormatException out of check; otherwise check returns true.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class StepSetting implements ValueChecker {
	public final WiFiFingerprintLocator settings;

	public StepSetting(WiFiFingerprintLocator settings) {
		this.settings = settings;
	}
	
	@Override
	public boolean check(String key, String value) {
		WiFiFingerprintLocator.setThreshold(settings, Float.parseFloat(value));
		return true; 	
	}
}
