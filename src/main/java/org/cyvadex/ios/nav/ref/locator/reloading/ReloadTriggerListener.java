/*
 * A configuration checker that compares the value, ignoring case, with a fixed trigger string. On
 * a match it refreshes the owning locator and then resets the tiled content handler of the owner's
 * current cube, if there is one. Every value is accepted.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ReloadTriggerListener implements ValueChecker {
	public static final String triggerValue = decode("^Ep7\bqPi,");
	
	public final ReloadingLocator owner;

	public ReloadTriggerListener(ReloadingLocator locator) {
		owner = locator;
	}

	// decodes an obfuscated string constant
	private static String decode(String encoded) {
		// Each character is XORed with a key chosen by its position modulo 5, so the key sequence
		// repeats every five characters.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 16; break;
				case 1: key = 36; break;
				case 2: key = 6; break;
				case 3: key = 94; break;
				default: key = 111; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public boolean check(String key, String value) {
		if(triggerValue.equalsIgnoreCase(value)){
			owner.refresh(false);
			// The current cube is looked up after the refresh, so the reset applies to whichever
			// cube the refresh left current.
			if(ReloadingLocator.getCurrentCube(owner) != null){
				ReloadingLocator.getCurrentCube(owner).getTiledContentHandler().reset();
			}
		}
		return true;
	}

}
