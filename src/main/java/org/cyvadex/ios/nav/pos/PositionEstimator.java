/*
 * Extends a position provider with a second position accessor, an update from a new fix, averaging
 * over an object array, a managed list of fix listeners, and reset, start and stop calls.
 */
package org.cyvadex.ios.nav.pos;

import java.util.List;

import org.app.nav.FixListener;

public interface PositionEstimator extends PositionProvider{
		
	public abstract Position3D getPosition2();

	public abstract Position3D updateWith(Position3D fix);

	public abstract Position3D averageOf(Object[] f);

	public abstract void setFixes(List<FixListener> fixes);

	public abstract List<FixListener> getFixes();

	public abstract void reset();

	public abstract void tryStart();

	public abstract void stop2();

}
