package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets the name of the locator a reference locator creates (through the locator factory) on its next refresh.
 */
public class ProviderNameListener implements ValueChecker {

	public final ReferenceLocator locator;

	public ProviderNameListener(ReferenceLocator locator) {
		this.locator = locator;
	}

	@Override
	public boolean check(String key, String value) {
		if (!value.equals(locator.providerName)) {
			locator.reset();
			ReferenceLocator.setProvider(locator, null);
			ReferenceLocator.setProviderName(locator, value);
		}
		return true;
	}
}
