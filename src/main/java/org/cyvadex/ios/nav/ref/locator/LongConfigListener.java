/*
 * Applies a changed configuration value as the timeout of a ReferenceLocator.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

public class LongConfigListener implements ValueChecker {
	public final ReferenceLocator outer;

	public LongConfigListener(ReferenceLocator mir) {
		outer = mir;
	}

	@Override
	public boolean check(String p, String v) {
		// A non-numeric value makes parseLong throw; any numeric value is accepted.
		ReferenceLocator.setTimeout(outer, Long.parseLong(v));
		return true;
	}
}
