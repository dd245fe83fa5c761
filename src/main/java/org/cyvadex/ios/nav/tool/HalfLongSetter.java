package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets the owner's period to half of the given value.
 * 
 *
 */
public class HalfLongSetter implements ValueChecker {
	public HalfLongSetter(NavigationService owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean check(String parameter, String value) {
		long v = Long.parseLong(value);
		NavigationService.setPeriod(this.owner,(v / 2));
		return true;
	}

	public final NavigationService owner;
	
}
