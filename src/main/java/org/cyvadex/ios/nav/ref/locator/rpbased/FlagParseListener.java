/*
 * Configuration callback that parses the new value with Boolean.parseBoolean and stores it as the
 * holder's offset flag, then always accepts the value; any text other than "true" in any letter
 * case turns the flag off.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FlagParseListener implements ValueChecker 
{

	public final FlagHolder holder;

	public FlagParseListener(FlagHolder holder) {
		super();
		this.holder = holder;
	}

	@Override
	public boolean check(String key, String value) 
	{ 
		FlagHolder.setOffsetEnabled(holder, Boolean.parseBoolean(value));
		return true;
	}
}
