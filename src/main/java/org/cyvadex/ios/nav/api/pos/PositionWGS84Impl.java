package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.IdentityBase;

/**
 * The API's PositionWGS84, identified by the id of the internal position it stands for.
 */
public class PositionWGS84Impl extends IdentityBase implements PositionWGS84 {

	public final float latitude;
	public final float longitude;
	public final float altitude;
	public final boolean northing;
	public final boolean easting;
	public final long timestamp;
	public final boolean valid;

	public PositionWGS84Impl(long id, float latitude, float longitude, float altitude, boolean northing,
			boolean easting, long timestamp, boolean valid) {
		super(id);
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.northing = northing;
		this.easting = easting;
		this.timestamp = timestamp;
		this.valid = valid;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}

	public boolean isNorthing() {
		return northing;
	}

	public boolean isEasting() {
		return easting;
	}

	public boolean isValid() {
		return valid;
	}
}
