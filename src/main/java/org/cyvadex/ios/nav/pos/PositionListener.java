/*
 * Sliding-window callbacks: one position in and one out, or a full recompute.
 */
package org.cyvadex.ios.nav.pos;

public interface PositionListener
{
	public void updateWindow(Position3D added, Position3D removed);
	public void rebuild(Position3D[] window, int newEventIdx);
}
