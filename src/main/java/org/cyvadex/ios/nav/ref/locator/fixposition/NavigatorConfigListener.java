/*
 * Accepts any configured value, uses it as the name of a LastPositionNavigator's store handle, and
 * always reports success.
 */
package org.cyvadex.ios.nav.ref.locator.fixposition;

import org.cyvadex.ios.common.conf.ValueChecker;

public class NavigatorConfigListener implements ValueChecker
{
	public final LastPositionNavigator navigator;

	public NavigatorConfigListener(LastPositionNavigator naver) { navigator = naver; }
	@Override
	public boolean check(String key, String val) {
		LastPositionNavigator.getStore(navigator).setName(val);
		return true;
	}
}
