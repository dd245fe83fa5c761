package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets the candidate selection metric, by passing its name to the
 * factory.
 * 
 */
public class MetricConfListener implements ValueChecker {
	
	public final AbstractRefLocator owner;
	
	/**
	 * @param method the locator to update
	 */
	public MetricConfListener(AbstractRefLocator method) {
		this.owner = method;
	}

	@Override
	public boolean check(String key, String value) {
		owner. config = SelectorFactory.create(value);
		return true;
	}

}
