/*
 * Parses each configuration value as a boolean, passes it to the owner's setUsePoints, and accepts
 * every value.
 */
package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.conf.ValueChecker;

public class BooleanConfigHandler implements ValueChecker {
	public final FingerprintStore owner;
	
	public BooleanConfigHandler(FingerprintStore owner) {
		this.owner = owner;
	}

	@Override
	public boolean check(String key, String value) {
		// Boolean.parseBoolean gives true only for "true" in any case, so null or other text sets
		// false.
		FingerprintStore.setUsePoints(owner, Boolean.parseBoolean(value));
		return true;
	}

}
