/*
 * Passes configured mode names to its MapModeListener through setMode.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Helper class for receiving configured locator modes.
 * */
public class ModeOptionListener implements ValueChecker {
	
	public final MapModeListener owner;
	
	public ModeOptionListener(final MapModeListener positionListener) {
		this.owner = positionListener;
	}
	
	@Override
	public boolean check(String key, String value) {
		// valueOf needs the exact constant name; an unknown name throws IllegalArgumentException,
		// null throws NullPointerException, and the mode stays unchanged.
		MapModeListener.setMode(owner,LocatorMode.valueOf(value));
		return true;
	}

}
