/*
 * Settings callback that parses a configuration value as an integer and hands it to the target
 * filter as its sample count; a non-numeric value throws NumberFormatException out of check.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class IntSettingListener implements ValueChecker {

	public final NearestNeighborFilter target;
	
	public IntSettingListener(NearestNeighborFilter target) {
		this.target = target;
	}
	
	@Override
	public boolean check(String key, String v) {
		NearestNeighborFilter.setSampleCount(target, Integer.parseInt(v));
		return true;
	}
}
