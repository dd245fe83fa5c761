/*
 * Config checker that sets its averager's interval from the new value and accepts every value.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.ValueChecker;

public class IntervalSettingListener implements ValueChecker
{
	public final PositionAverager owner;
	
	public IntervalSettingListener(PositionAverager owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean check(String value, String string)
	{
		// Non-numeric input throws NumberFormatException.
		PositionAverager.setInterval(owner, Integer.parseInt(string));
		return true;
	}
}
