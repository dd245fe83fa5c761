/*
 * Contract for the holder of a current position and a set of position estimators, which callers
 * add, replace, remove or clear before calling start.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;

/**
 * Host through which location sources publish their estimations.
 */
public interface LocationHost
{
	public Position3D getPosition();
	public PositionEstimator findSite(String sampleSet);


	public void reset();
	public void add(PositionEstimator ep);
	public void replace(PositionEstimator current, PositionRelay i);
	public void remove(PositionEstimator ep);
	public void clear();
	public boolean start();

	public PositionUpdater getState();
}
