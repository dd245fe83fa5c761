/*
 * Configuration callback that parses the new value with Boolean.parseBoolean and stores it as the
 * holder's prune flag, then always accepts the value; any text other than "true" in any letter
 * case turns the flag off.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FlagValueListener implements ValueChecker {
	public final FlagHolder holder;

	public FlagValueListener(FlagHolder flag) {
		super();
		this.holder = flag;
	}

	@Override
	public boolean check(String key, String value) {
		FlagHolder.setPruneEnabled(holder, Boolean.parseBoolean(value));
		return true;
	}
}
