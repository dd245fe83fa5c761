/*
 * Adapts PositionFilter to the PositionSource interface. update skips invalid samples and stores
 * the filtered result for getPosition. reset clears that result and zeroes the filter's step count
 * so warm-up restarts.
 */
package org.cyvadex.ios.nav.pos;

/**
	定位过滤
 */
public class FilteredPositionSource implements PositionSource
{
	public PositionFilter filter;
	public Position3D lastPosition;

	public FilteredPositionSource()
	{
		super();

		filter = new PositionFilter();
		lastPosition = null;

		reset();
	}

	@Override
	public Position3D getPosition()
	{
		return lastPosition;
	}

	@Override
	public void update(Position3D position)
	{
		if (!position.valid)
			return;

		// 定位过滤
		lastPosition = filter.filter(position);
	}

	@Override
	public void reset()
	{
		filter.stepCount = 0;
		lastPosition = null;
	}
}
