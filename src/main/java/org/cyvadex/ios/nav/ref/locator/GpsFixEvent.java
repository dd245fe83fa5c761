package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * A GPS fix handed to the locators: its position in the site's frame and its accuracy.
 */
public final class GpsFixEvent extends TimedRecord {

	/** Metres of error per unit of horizontal dilution of precision. */
	public static final float UERE = 5f;

	public final GPSData data;

	public GpsFixEvent(GPSData data) {
		this.data = data;
	}

	/** The fix in the local frame of the current site, or null when the fix has no position. */
	public Position3D getPosition() {
		if (data.getFixQuality() == 0) {
			return null;
		}
		PositionWGS84 wgs = new PositionWGS84((float) data.getLatitude(), (float) data.getLongitude(), data.getAltitude());
		wgs.setLatitudeIndicator(data.getLatitudeDirection() == 'S');
		wgs.setLongitudeIndicator(data.getLongitudeDirection() == 'W');
		wgs.isValid = true;
		return wgs.toPosition3D();
	}

	/** The error of the fix (sigma, metres). */
	public float getAccuracy() {
		return data.getHdop() * UERE;
	}

	/** How much the error has grown since the fix: one per interval of the given length passed. */
	public float getWeight(long interval) {
		return elapsedIntervals(interval);
	}

	public String toString() {
		return getStartMillis() + " " + data.getLatitude() + " " + data.getLongitude() + " " + getAccuracy() + "\n";
	}
}
