package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Config listener that passes a boolean setting to the locator.
 */
public class BooleanConfListener implements ValueChecker {
	
	public final ReferencePointLocator owner;

	/**
	 * Create a config listener for the given locator.
	 * 
	 * @param method the locator to update
	 */
	public BooleanConfListener(ReferencePointLocator method) {
		this.owner = method;
	}

	@Override
	public boolean check(String key, String value) {
		ReferencePointLocator.setRefine(this.owner,
				Boolean.valueOf(value).
				booleanValue());
		return true;
	}

}
