package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Config listener that passes an integer count to the locator.
 * 
 */
public class IntConfListener implements ValueChecker {
	
	public final FlagHolder owner;
	
	/**
	 * Create a config listener for the given locator.
	 * 
	 * @param method the locator to update
	 */
	public IntConfListener(FlagHolder method) {
		this.owner = method;
	}

	@Override
	public boolean check(String key, String value) {
		try {
			FlagHolder.setMinCount(this.owner, Integer.parseInt(value));
			return true;
		}
		catch (NumberFormatException nfe) {
			FlagHolder.logger().warn(
					"");
			return false;
		}
	}

}
