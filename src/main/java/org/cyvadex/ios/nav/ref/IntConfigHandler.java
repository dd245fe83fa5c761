package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.conf.ValueChecker;

public class IntConfigHandler implements ValueChecker {
	public final FingerprintStore owner;
	
	public static final String message;

	// Decodes the text constant.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = i % 5 == 0 ? 39 : i % 5 == 1 ? 78 : i % 5 == 2 ? 68 : i % 5 == 3 ? 85 : 59;
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}
	
	public IntConfigHandler(FingerprintStore owner) {
		this.owner = owner;
	}

	/**
	 * Sets the parsed value; if parsing fails or the value is negative,
	 * logs an error and resets the value to 0.
	 */
	@Override
	public boolean check(String key, String value) {
		boolean result = true;
		try {
			FingerprintStore.setFloorId(owner, Integer.parseInt(value));
			if (FingerprintStore.getFloorId(owner) < 0) { throw new Exception(); }
		} catch (Exception ex) {
			FingerprintStore.getLog().error(message);
			FingerprintStore.setFloorId(owner, 0);
			result = false;
		}
		return result;
	}

}
