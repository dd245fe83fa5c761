/*
 * Turns a changed sample-rate setting into the PositionFilter's time step and copies that step to
 * the inner estimator's scale.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
	取样率监听
 */
public class SampleRateListener implements ValueChecker
{
	public final PositionFilter filter;

	public SampleRateListener(PositionFilter filter)
	{
		super();
		this.filter = filter;
	}

	@Override
	public boolean check(String key, String value)
	{
		float rate = Float.parseFloat(value);
		// A rate of 5 gives a step of 200, and zero gives infinity; non-numeric text throws from
		// parseFloat.
		PositionFilter.setTimeStep(this.filter, (1000.0F / rate));
		PositionFilter.getInnerFilter(this.filter).setScale(PositionFilter.getTimeStep(this.filter));
		return true;
	}
}
