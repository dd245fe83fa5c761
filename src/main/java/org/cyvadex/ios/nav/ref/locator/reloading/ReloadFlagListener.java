/*
 * A configuration checker that, when the value is "true" in any letter case, clears the owner's
 * dirty flag and then refreshes the owner. Any other value is accepted and ignored.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ReloadFlagListener implements ValueChecker {
	
	public final ReloadingLocator owner;

	public ReloadFlagListener(ReloadingLocator locator) {
		owner = locator;
	}

	@Override
	public boolean check(String key, String value) {
		if(Boolean.valueOf(value).booleanValue()){
			ReloadingLocator.setDirty(owner, false);
			owner.refresh(false);
		}
		return true;
	}

}
