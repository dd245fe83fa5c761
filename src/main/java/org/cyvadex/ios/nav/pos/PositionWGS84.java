package org.cyvadex.ios.nav.pos;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.util.LatLon;
import org.cyvadex.ios.nav.util.UtmPoint;
import org.cyvadex.ios.nav.util.UtmProjection;

/**
 * A geodetic position: latitude and longitude in degrees with their hemisphere indicators
 * (a value read with an indicator is kept unsigned, the indicator then gives the sign),
 * and the altitude z in metres.
 */
public class PositionWGS84 implements Serializable {

	public static final long serialVersionUID = 1L;

	public static final AtomicLong ids = new AtomicLong();

	public final long id = ids.incrementAndGet();

	public float Latitude;
	public float Longitude;
	public float z;
	public boolean isNorthing = true;
	public boolean isEasting = true;
	public boolean isValid;

	public PositionWGS84() {
	}

	public PositionWGS84(float latitude, float longitude) {
		this(latitude, longitude, 0f);
	}

	public PositionWGS84(float latitude, float longitude, float altitude) {
		Latitude = latitude;
		Longitude = longitude;
		z = altitude;
	}

	public long getId() {
		return id;
	}

	/** Signed latitude, south negative. */
	public float getLatitude() {
		return isNorthing ? Latitude : -Latitude;
	}

	/** Signed longitude, west negative. */
	public float getLongitude() {
		return isEasting ? Longitude : -Longitude;
	}

	public float getAltitude() {
		return z;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isNorthing() {
		return isNorthing;
	}

	public boolean isEasting() {
		return isEasting;
	}

	public boolean isSouth() {
		return !isNorthing;
	}

	public boolean isWest() {
		return !isEasting;
	}

	public void setLatitudeIndicator(boolean south) {
		isNorthing = !south;
	}

	public void setLongitudeIndicator(boolean west) {
		isEasting = !west;
	}

	public UtmPoint toUtm() {
		return UtmProjection.toUtm(new LatLon(getLatitude(), getLongitude()));
	}

	/** This position in the cartesian (local) frame of the current site. */
	public Position3D toCartesian() {
		return toPosition3D();
	}

	/** This position in the local frame of the current site. */
	public Position3D toPosition3D() {
		Position3D local = Site.getCurrent().getConverter().toLocal(this);
		local.valid = isValid;
		return local;
	}

	public String toString() {
		return getLatitude() + " " + getLongitude() + " " + z + " " + isValid;
	}
}
