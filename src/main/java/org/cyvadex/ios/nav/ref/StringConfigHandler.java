/*
 * Stores each configuration value unchanged as the owner FingerprintStore's label and accepts it.
 */
package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.conf.ValueChecker;

public class StringConfigHandler implements ValueChecker {
	public final FingerprintStore owner;

	public StringConfigHandler(FingerprintStore owner) {
		this.owner = owner;
	}

	@Override
	public boolean check(String key, String value) {
		// The value is passed as given, with no trimming or parsing.
		FingerprintStore.setLabel(owner, value);
		return true;
	}

}
