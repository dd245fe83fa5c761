package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.ValueChecker;

/* Passes a changed sample limit value on to its averager. */
public class SampleLimitListener implements ValueChecker {
	public final UnweightedPositionAverager owner;

	public SampleLimitListener(UnweightedPositionAverager f) {
		this.owner = f;
	}

	@Override
	public boolean check(String key, String value) {
		UnweightedPositionAverager.setSampleLimit(owner, Integer.parseInt(value));
		return true;
	}

}
