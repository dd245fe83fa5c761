/*
 * Configuration callback that parses the new value with Long.parseLong and sets it as the
 * navigator's reload interval. A value that is not a decimal long makes check throw
 * NumberFormatException instead of returning, and any other value is accepted.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class NavigatorLongListener  implements ValueChecker {
	
	public final DivReferencePointNavigator navigator;
    
	public NavigatorLongListener(DivReferencePointNavigator navigator) {
		super();
		this.navigator = navigator;
	}
	
	@Override
	public final boolean check(String key, String value){
		DivReferencePointNavigator.setReloadInterval(navigator, Long.parseLong(value));
		return true;
	}
}
