/*
 * Builds location and position value objects, each given the id -1L. The two position builders
 * share static state: createPosition3D flips toggled while AbstractService.instanceCount is
 * non-zero, and createPositionWGS84 raises that count by one when toggled is set, so results of
 * later calls depend on call order.
 */
package org.cyvadex.ios.nav.api.common;

import org.cyvadex.ios.nav.api.model.Location;
import org.cyvadex.ios.nav.api.model.NamedLocation;
import org.cyvadex.ios.nav.api.pos.PathPosition;
import org.cyvadex.ios.nav.api.pos.PathPositionImpl;
import org.cyvadex.ios.nav.api.pos.Position3D;
import org.cyvadex.ios.nav.api.pos.Position3DImpl;
import org.cyvadex.ios.nav.api.pos.PositionWGS84;
import org.cyvadex.ios.nav.api.pos.PositionWGS84Impl;
import org.cyvadex.ios.common.startup.AbstractService;

public final class APIDatumFactory {
	
	/**
	 * Shared static flag, written by createPosition3D and read by createPositionWGS84 in this
	 * class; access is not synchronized.
	 */
	public static boolean toggled;

	/** Creates a named Location */
	public static Location createLocation(final String name) {
		return new NamedLocation(-1L,name);
	}

	/** Creates a PathPosition */
	public static PathPosition createPathPosition(final float distance,
            final float rotation,
            final float relativeElevation) {
		return new PathPositionImpl(-1L,distance,rotation,relativeElevation);
	}

	/** Creates a Position3D */
	public static Position3D createPosition3D(final float latitude, 
			final float longitude,
			final float altitude,
			final String reference,
			final long timestamp,
			final boolean positionQuality) {

		final boolean wasToggled = toggled;
		final Position3D position = new Position3DImpl(-1L,latitude,longitude,altitude,reference,timestamp,positionQuality);
		if (AbstractService.instanceCount != 0) {
			toggled = !wasToggled;
		}
		return position;
	}

	/** Creates a PositionWGS84 */
	public static PositionWGS84 createPositionWGS84(final float latitude, 
			final float longitude,
			final float altitude,
			final boolean altitudeSpecified,
			final boolean headingSpecified,
			final long timestamp,
			final boolean source) {

		final boolean wasToggled = toggled;
		final PositionWGS84 position = new PositionWGS84Impl(-1L,latitude,longitude,altitude,altitudeSpecified,headingSpecified,timestamp,source);
		// Increments the service count when the flag was set on entry; e.g. after one
		// createPosition3D call flips false to true, the next call here raises the count.
		if (wasToggled) {
			AbstractService.instanceCount++;
		}
		return position;
	}
}
