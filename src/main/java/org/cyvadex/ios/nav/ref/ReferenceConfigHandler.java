package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.common.conf.PropertyValidator;

/**
 * Handler for the cube setting.
 * Parses the cube and updates the field within the reference settings.
 * Checks and logs the result, if necessary.
 */
public class ReferenceConfigHandler implements PropertyValidator {
	public static final String[] messages;
	public final ReferenceSettings settings;

	// Decodes the text constants.
	static {
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key = i % 5 == 0 ? 51 : i % 5 == 1 ? 16 : i % 5 == 2 ? 78 : i % 5 == 3 ? 108 : 18;
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		messages = decoded;
	}
	
	public ReferenceConfigHandler(ReferenceSettings settings) {
		this.settings = settings;
	}

	/**
	 * Accepts every key.
	 */
	@Override
	public final boolean validateKey(String key) {
		return true;
	}
	
	/**
	 * Resets the cube, parses the new cube (in order to ensure a valid state is retrieved).
	 * Checks the validity of the cube and logs error message, if needed.
	 */
	@Override
	public final boolean check(String key, String value) {
		if (ReferenceSettings.getLog().isTraceEnabled()) {
			ReferenceSettings.getLog().trace(messages[1]);
		}
		ReferenceSettings.getCube(settings).reset();
		ReferenceSettings.setCube(settings, ReferenceSettings.parseCube(settings, value));
		if (!ReferenceSettings.getCube(settings).isValid()) { 
			ReferenceSettings.getLog().error(messages[0] + ReferenceSettings.getCube(settings).describe());
			return false;
		}
		return true;
	}

	@Override
	public final boolean checkPair(String key, String value) {
		if (ReferenceSettings.getLog().isTraceEnabled()) {
			ReferenceSettings.getLog().trace(messages[2]);
		}
		ReferenceSettings.getCube(settings).reset();
		ReferenceSettings.setCube(settings, ReferenceSettings.parseCube(settings, value));
		if (!ReferenceSettings.getCube(settings).isValid()) {
			ReferenceSettings.getLog().error(messages[0] + ReferenceSettings.getCube(settings).describe());
			return false;
		}
		return true;
	}
	
}
