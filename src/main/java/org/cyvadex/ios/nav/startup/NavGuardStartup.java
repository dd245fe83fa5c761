/*
 * Checks required devices before the remaining core components start. If config requires a primary
 * device and DeviceRegistry finds none under strings[6], it sets status to strings[1], a target
 * name and strings[8], and it fails. Otherwise the same check runs for a secondary device, which
 * fails with the fixed message strings[7]. Only when both checks pass does it call the base
 * initialization and return that result.
 */
package org.cyvadex.ios.nav.startup;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Checks for runtime requirements of this app.
 * On a missing requirement the status message is set and initialization fails.
 */
public class NavGuardStartup extends AbstractService {

	@Override
	public final boolean doInitialize() {
		final int count = initCount;
		boolean result = true;
		
		if (Boolean.valueOf(ConfigManager.store.getTyped(strings[2], Keys.PRIMARY_DEVICE_DEFAULT, KeyType.BOOLEAN)) &&
				DeviceRegistry.findByKey(strings[6], 0) == null) {
			StringBuilder sb = new StringBuilder(strings[1]);
			String target = strings[12];
			
			// The target switches from strings[12] to strings[11] only when the variant flag is
			// true and the entry under strings[5], defaulting to strings[3], equals strings[9].
			if (Boolean.valueOf(ConfigManager.store.getWithDefault(strings[0], Keys.VARIANT_DEFAULT))) {
				if (strings[9].equals(ConfigManager.store.getWithDefault(strings[5], strings[3]))) {
					target = strings[11];
				}
			}
			sb.append(target).
				append(strings[8]);
			status = sb.toString();
			result = false;
			
		} else if (Boolean.valueOf(ConfigManager.store.getTyped(strings[10], Keys.SECONDARY_DEVICE_DEFAULT, KeyType.BOOLEAN)) &&
				DeviceRegistry.findByKey(strings[4], 0) == null) {
			status = strings[7];
			result = false;
		} else {
			result = super.doInitialize();
			// initCount was read at entry; when it was nonzero, AbstractService.instanceCount
			// grows after the base call, whatever that call returned.
			if (count != 0) {
				AbstractService.instanceCount++;
			}
		}
		
		return result;
	}
	
	public static int initCount;

	public static final String[] strings;

	// decodes the string constants
	static {
		final String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "" };
		final char[] key = new char[] {66, 22, 42, 5, 123 };
		strings = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] buffer = encoded[idx].toCharArray();
			for (int i = 0, len = buffer.length; len > i; i++) {
				buffer[i] = (char) (buffer[i] ^ key[i % 5]);
			}
			strings[idx] = new String(buffer).intern();
		}
	}
}
