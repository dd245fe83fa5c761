/*
 * Accepts every new value for its setting: the text is parsed as a long and passed to the owner's
 * analysis-window setter, then true is returned.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class LongSettingListener implements ValueChecker {
	public final NavSamplingService owner;
	
	
	public LongSettingListener(NavSamplingService owner) { this.owner = owner; }

	@Override
	public final boolean check(String k, String aVal) {
		NavSamplingService.setAnalysisWindow(owner, Long.parseLong(aVal));
		return true;
	}
}
