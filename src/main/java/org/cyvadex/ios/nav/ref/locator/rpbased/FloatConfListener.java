package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Config listener that passes a float threshold to the locator.
 * 
 */
public class FloatConfListener implements ValueChecker {
	
	public final FlagHolder owner;
	
	/**
	 * Create a config listener for the given locator.
	 * 
	 * @param method the locator to update
	 */
	public FloatConfListener(FlagHolder method) {
		this.owner = method;
	}

	@Override
	public boolean check(String key, String value) {
		try {
			FlagHolder.setThreshold(owner,
					(Float.parseFloat(value)));
			return true;
		}
		catch (NumberFormatException nfe) {
			FlagHolder.logger().warn(
					"");
			return false;
		}
	}

}
