/*
 * Configuration callback that sets a SmoothingFilter's blend weight from text and keeps its
 * divisor equal to that weight plus one.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

public class AlphaListener implements ValueChecker {
	
    public final SmoothingFilter owner;

    public AlphaListener(SmoothingFilter filter) {
        owner = filter;
    }

	@Override
	public boolean check(String key, String value) {
		owner.alpha = Float.parseFloat(value);
		owner.divisor = owner.alpha + 1;
		return true;
	}
}
