package foo;

import org.cyvadex.ios.gui.Point2;

/**
 * Base of the map projections. Subclasses map radians, relative to the central meridian, to
 * coordinates on an ellipsoid of semi-major axis 1 and back; this class adds the degrees, the
 * ellipsoid's size and the false easting and northing.
 */
public abstract class Projection implements Cloneable {

	/** WGS84 */
	public double semiMajorAxis = 6378137.0;
	public double eccentricitySquared = 0.00669437999014;
	public double centralMeridian;
	public double latitudeOfOrigin;
	public double scaleFactor = 1.0;
	public double falseEasting;
	public double falseNorthing;
	public boolean spherical;

	public abstract Point2 forward(double lon, double lat, Point2 pt);

	public abstract Point2 inverse(double easting, double northing, Point2 pt);

	/** Derives what depends on the parameters; called after they change. */
	public void setup() {
		spherical = eccentricitySquared == 0.0;
	}

	/** Longitude and latitude in degrees (x, y) to easting and northing in metres. */
	public Point2 forward(Point2 lonLat, Point2 dst) {
		forward(Math.toRadians(lonLat.getX()) - centralMeridian, Math.toRadians(lonLat.getY()), dst);
		dst.setX(dst.getX() * semiMajorAxis + falseEasting);
		dst.setY(dst.getY() * semiMajorAxis + falseNorthing);
		return dst;
	}

	/** Easting and northing in metres to longitude and latitude in degrees (x, y). */
	public Point2 inverse(Point2 en, Point2 dst) {
		inverse((en.getX() - falseEasting) / semiMajorAxis, (en.getY() - falseNorthing) / semiMajorAxis, dst);
		dst.setX(Math.toDegrees(dst.getX() + centralMeridian));
		dst.setY(Math.toDegrees(dst.getY()));
		return dst;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
