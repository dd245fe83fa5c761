package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Updates the number of reference points used in a fingerprint match.
 * 
 */
public class SizeConfListener implements ValueChecker {
	
	public final AbstractRefLocator owner;

	/**
	 * Create a config listener for the given locator.
	 * 
	 * @param method the locator to update
	 */
	public SizeConfListener(AbstractRefLocator method) {
		this.owner = method;
	}

	@Override
	public boolean check(String key, String value) {
		try {
			int size = Math.abs(Integer.parseInt(value));
			AbstractRefLocator.setPoints(owner,
			new ReferencePoint[size]);
			return true;
		}
		catch (NumberFormatException nfe) {
			AbstractRefLocator.getLog().warn(
					"");
			return false;
		}
	}

}
