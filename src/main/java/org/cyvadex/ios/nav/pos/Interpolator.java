package org.cyvadex.ios.nav.pos;

/**
 * PositionInterpolator base interface. It interpolates buffered positions.
 * 
 * @see org.cyvadex.ios.nav.pos.PositionAverager
 * @see org.cyvadex.ios.nav.pos.NewestPositionInterpolator
 */

public interface Interpolator {

    /**
     * This is the sole method that should determine the position from the buffered positions.
     * 
     * @param window the buffered positions
     * @param offset the current write index in the buffer
     */
    Position3D interpolate(Position3D[] window, int offset);
}
