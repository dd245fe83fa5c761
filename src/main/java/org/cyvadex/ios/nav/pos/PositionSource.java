/*
 * Contract for position providers: update feeds samples, getPosition reads the latest and reset
 * clears state.
 */
package org.cyvadex.ios.nav.pos;

/**
	定位数据来源接口
 */
public interface PositionSource
{
	Position3D getPosition();

	void update(Position3D position);

	void reset();
}
