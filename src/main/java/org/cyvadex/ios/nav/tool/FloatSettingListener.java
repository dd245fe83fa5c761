/*
 * Accepts every new value for its setting: the text is parsed as a float and passed to the owner's
 * data-rate setter, then true is returned.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FloatSettingListener implements ValueChecker {
	public final NavSamplingService owner;
	
	public FloatSettingListener(NavSamplingService owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean check(String k, String aVal) {
		NavSamplingService.setDataRate(owner, Float.parseFloat(aVal));
		return true;
	}
}
