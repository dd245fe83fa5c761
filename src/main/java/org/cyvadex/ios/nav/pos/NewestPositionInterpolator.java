package org.cyvadex.ios.nav.pos;

/**
 * The interpolator that takes no average: it answers a copy of the newest buffered position.
 */
public class NewestPositionInterpolator implements Interpolator {

	@Override
	public Position3D interpolate(Position3D[] window, int offset) {
		return new Position3D(window[(offset + window.length - 1) % window.length]);
	}
}
