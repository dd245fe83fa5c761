/*
 * Contract for a position estimator: it takes a mode, estimates a Position3D from neighbour
 * positions and a float signature, reports readiness and returns a PositionEstimator by name.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.Position3D;

public interface PositionSource
{

  public void setMode(short mode);

  public Position3D estimate(Position3D[] neighborhood, float[] signature);

  public boolean isReady();

  public PositionEstimator getSensor(String name);
}
