/*
 * Configuration callback that, each time its setting is checked, hands the new value and the
 * locator's excluded-MAC collection to ReferencePointLocator.loadMacs, then always accepts the
 * value.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ExcludedMacsListener implements ValueChecker 
{

	public final ReferencePointLocator config;

	public ExcludedMacsListener(ReferencePointLocator config) 
	{
		super();
		this.config = config;
	}

	@Override
	public boolean check(String key, String value) {
		ReferencePointLocator.loadMacs(this.config, value, ReferencePointLocator.getExcludedMacs(this.config));
		return true;
	}
}
