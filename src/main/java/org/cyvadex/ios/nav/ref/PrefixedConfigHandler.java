/*
 * Builds the owner FingerprintStore's file path from a resolved configuration prefix plus the
 * trimmed value, and ties key validation and value checks to the owner's initialization.
 */
package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.PropertyValidator;

public class PrefixedConfigHandler implements PropertyValidator {
	public final FingerprintStore owner;
	public static final String prefix;

	// Decodes the text constant.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = i % 5 == 0 ? 14 : i % 5 == 1 ? 109 : i % 5 == 2 ? 14 : i % 5 == 3 ? 80 : 20;
			chars[i] = (char) (chars[i] ^ key);
		}
		prefix = new String(chars).intern();
	}
	
	public PrefixedConfigHandler(FingerprintStore owner) {
		this.owner = owner;
	}

	@Override
	public final boolean validateKey(String key) {
		// Whether the key is valid is whatever doInitialize reports, so validating a key starts
		// initialization.
		return owner.doInitialize();
	}

	@Override
	public final boolean check(String key, String value) {
		// Trimming drops surrounding whitespace; e.g. " a.dat " gives the resolved prefix followed
		// by "a.dat".
		FingerprintStore.setFilePath(owner, ConfigManager.store.resolve(prefix) + value.trim());
		// Unlike checkPair, check re-initializes after setting the path, ignores that result and
		// returns true.
		owner.doInitialize();
		return true;
	}

	@Override
	public final boolean checkPair(String key, String value) {
		// Only stores the path and leaves initialization to validateKey or check.
		FingerprintStore.setFilePath(owner, ConfigManager.store.resolve(prefix) + value.trim());
		return true;
	}
	
}
