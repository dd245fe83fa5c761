package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Class for conversion of Lat/Lng to UTM and vice versa
 */
public class UtmConverter {
	/** The math constant PI */
	public double	pi					= Math.PI;

	/** The radius of the semimajor axis */
	public double	semiMajorAxis		= 6378137;
	/** The flattening */
	public double	flattening			= 0.0033528106647;
	/** The polar radius of curvature a * a / b (b, the semi-minor axis, is 6356752.3142) */
	public double	semiMinorAxis		= semiMajorAxis * semiMajorAxis / 6356752.3142;
	/** The utm scale factor */
	public double	scaleFactor			= 0.9996; //scale factor at central meridian
	/** The square of eccentricity */
	public double	eccentricitySquared	= (2 * flattening - flattening * flattening) / ((1 - flattening) * (1 - flattening));
	/** The eccentricity to power 4 */
	public double	eccentricityFourth	= eccentricitySquared * eccentricitySquared;
	/** The eccentricity to power 6 */
	public double	eccentricitySixth	= eccentricitySquared * eccentricityFourth;
	/** The eccentricity to power 8 */
	public double	eccentricityEighth	= eccentricityFourth * eccentricityFourth;

	/** Default empty constructor */
	public UtmConverter() {
		super();
		boolean flag = LatLon.flowFlag;
		if (AbstractService.flowCounter != 0) {
			LatLon.flowFlag = !flag;
		}
	}

	/**
	 * Converts Lat/Lon to UTM
	 * 
	 * @param latLong
	 * @return the UTM coordinates
	 */
	public static UtmPoint toUtm(LatLon latLong) {
		UtmPoint utm = new UtmPoint();

		double[] utmCoordinates = (new UtmConverter()).latLngToUtm(latLong.getLongitude(), latLong.getLatitude(), 0);

		//dismantle into Zone and UtmPoint
		utm.setEasting(utmCoordinates[0] - ((int) (utmCoordinates[0] / 1000000)) * 1000000);
		utm.setNorthing(utmCoordinates[1]);
		utm.setZone((int) (utmCoordinates[0] / 1000000));
		utm.setBand(latLong.getLatitude() < 0 ? "S" : "N");

		return utm;
	}

	/**
	 * Converts UTM to Lat/Lon
	 * 
	 * @param utm
	 * @return the Lat/Lon
	 */
	public static LatLon toLatLng(UtmPoint utm) {
		LatLon latLong = new LatLon();
		UtmConverter conv = new UtmConverter();
		double[] latLng = conv.utmToLatLng(utm.getZone() * 1000000 + utm.getEasting(),
				"S".equals(utm.getBand()) ? utm.getNorthing() - 10000000 : utm.getNorthing());

		latLong.setLongitude(latLng[0]);
		latLong.setLatitude(latLng[1]);

		return latLong;
	}

	/**
	 * Converts a UTM coordinate pair to Lat/Lng, the zone being encoded in the millions of the easting
	 * 
	 * @param easting
	 * @param northing
	 * @return double[] assuming [0] is longitude and [1] the latitude
	 */
	private double[] utmToLatLng(double easting, double northing) {
		//split the zone off the easting
		double zone = (int) (easting / 1000000);
		double x = easting - 1000000 * zone;
		double y = northing;

		double scale = scaleFactor;
		double latRadian;
		double M1 = y / scale;
		double mu1 = M1 / (semiMinorAxis * (pi / 180) * (1 - (3 * eccentricitySquared / 4) + (45 * eccentricityFourth / 64)
				- (175 * eccentricitySixth / 256) + (11025 * eccentricityEighth / 16384)));
		double muRadian = pi * mu1 / 180;

		//compute the foot point latitude (in degrees)
		double footLatitude = mu1
				+ (180 / pi)
				* (3 * eccentricitySquared / 8 - 3 * eccentricityFourth / 16 + 213 * eccentricitySixth / 2048 - 255 * eccentricityEighth / 4096)
				* Math.sin(2 * muRadian)
				+ (180 / pi)
				* (21 * eccentricityFourth / 256 - 21 * eccentricitySixth / 256 - 533 * eccentricityEighth / 8192)
				* Math.sin(4 * muRadian)
				+ (180 / pi)
				* (151 * eccentricitySixth / 6144 - 453 * eccentricityEighth / 12288)
				* Math.sin(6 * muRadian);

		//convert to radians from here on
		latRadian = pi * footLatitude / 180;

		double tanLatRad = Math.tan(latRadian);
		double tanLatRadPow2 = tanLatRad * tanLatRad;
		double tanLatRadPow4 = tanLatRadPow2 * tanLatRadPow2;

		double cosLatRad = Math.cos(latRadian);
		double g2 = eccentricitySquared * (cosLatRad * cosLatRad);

		double latDegrees;
		double lngDegrees;
		double rho = this.semiMinorAxis / Math.sqrt(1 + g2);
		double nu = rho * rho;
		double nuPow2 = nu * nu;
		double xi = (x - 500000.0) / scale;
		double xiPow2 = xi * xi;
		double xiPow3 = xiPow2 * xi;

		double tLatRad2b = (1 + g2) * -tanLatRad / (nu * 2);
		double tLatRad4b = tanLatRad * (5 + 3 * tanLatRadPow2 + 6 * g2 * (1 - tanLatRadPow2)) / (24 * nuPow2);
		double tLatRad6b = -tanLatRad * (61 + 90 * tanLatRadPow2 + 45 * tanLatRadPow4) / (nuPow2 * nu * 720);

		//convert to degrees
		latDegrees = footLatitude + (180 / pi)
				* ((tLatRad2b * xiPow2) + (tLatRad4b * (xiPow2 * xiPow2)) + (tLatRad6b * (xiPow3 * xiPow3)));

		double csc1 = 1 / (rho * cosLatRad);
		double csc3 = -(1 + 2 * tanLatRadPow2 + g2) / (nu * rho * 6 * cosLatRad);
		double csc5 = (5 + 28 * tanLatRadPow2 + 24 * tanLatRadPow4) / (nuPow2 * rho * 120 * cosLatRad);
		//central meridian of the zone
		double lonB = (zone - 30) * 6 - 3;
		lngDegrees = lonB + (180 / pi) * (csc1 * xi + csc3 * xiPow3 + csc5 * (xiPow3 * xiPow2));

		double[] latLng = new double[2];
		latLng[0] = lngDegrees; //longitude
		latLng[1] = latDegrees; //latitude
		return latLng;
	}

	/**
	 * Converts Lat/Lon to UTM coordinate pair
	 * 
	 * @param longitudeDegrees
	 * @param latitudeDegrees
	 * @param zone
	 * @return double[] assuming [0] is the easting (zone in the millions) and [1] the northing
	 */
	private double[] latLngToUtm(double longitudeDegrees, double latitudeDegrees, int zone) {
		int conversionZone = zone;

		if (conversionZone == 0) {
			conversionZone = (int) (longitudeDegrees + 186) / 6;
		}

		double m_M0 = this.semiMinorAxis
				* (pi / 180)
				* (1 - (3 * eccentricitySquared / 4) + (45 * eccentricityFourth / 64) - (175 * eccentricitySixth / 256) + (11025 * eccentricityEighth / 16384));

		double m_M2 = semiMinorAxis * (-3 * eccentricitySquared / 8 + (15 * eccentricityFourth / 32) - (525 * eccentricitySixth / 1024) + (2205 * eccentricityEighth / 4096));

		double m_M4 = semiMinorAxis * ((15 * eccentricityFourth / 256) - (105 * eccentricitySixth / 1024) + (2205 * eccentricityEighth / 16384));

		double m_M6 = semiMinorAxis * ((-35 * eccentricitySixth / 3072) + (315 * eccentricityEighth / 12288));

		int latDegreesInt = (int) ((longitudeDegrees + 186) / 6);
		double latRadians = latitudeDegrees * pi / 180;

		double tanLatRad = Math.tan(latRadians);
		double tanLatRadPow2 = tanLatRad * tanLatRad;
		double tanLatRadPow4 = tanLatRadPow2 * tanLatRadPow2;

		double cosLatRad = Math.cos(latRadians);
		double cosLatRadPow2 = cosLatRad * cosLatRad;
		double cosLatRadPow3 = cosLatRadPow2 * cosLatRad;
		double cosLatRadPow4 = cosLatRadPow2 * cosLatRadPow2;
		double cosLatRadPow5 = cosLatRadPow4 * cosLatRad;
		double g2 = eccentricitySquared * cosLatRadPow2;

		double rho = this.semiMinorAxis / Math.sqrt(1 + g2);

		//meridian arc length
		latRadians = (m_M0) * latitudeDegrees + m_M2 * Math.sin(2 * latRadians) + m_M4 * Math.sin(4 * latRadians)
				+ m_M6 * Math.sin(6 * latRadians);

		//central meridian of the zone
		double lonB = (latDegreesInt - 30) * 6 - 3;
		double dLng = (longitudeDegrees - lonB) * pi / 180;
		double dLngPow2 = dLng * dLng;
		double dLngPow3 = dLng * dLngPow2;
		double dLngPow4 = dLngPow2 * dLngPow2;
		double dLngPow5 = dLngPow4 * dLng;
		double[] utmCoordinates = new double[2];

		//account for negative latitude
		if (latitudeDegrees < 0 && !LatLon.flowFlag) {
			utmCoordinates[1] = scaleFactor * (latRadians + (rho * cosLatRadPow2 * tanLatRad * dLngPow2 / 2)
					+ (rho * cosLatRadPow4 * tanLatRad * (5 - tanLatRadPow2 + g2 * 9) * dLngPow4 / 24));
			utmCoordinates[1] = utmCoordinates[1] + 10000000;
		} else {
			utmCoordinates[1] = scaleFactor * (latRadians + (cosLatRadPow2 * rho * tanLatRad * dLngPow2 / 2)
					+ (cosLatRadPow4 * rho * tanLatRad * (5 - tanLatRadPow2 + 9 * g2) * dLngPow4 / 24));
		}

		utmCoordinates[0] = 1000000 * conversionZone + 500000
				+ scaleFactor * (cosLatRad * rho * dLng + (cosLatRadPow3 * rho * (1 - tanLatRadPow2 + g2) * dLngPow3 / 6)
						+ (rho * cosLatRadPow5 * (5 - 18 * tanLatRadPow2 + tanLatRadPow4) * dLngPow5 / 120));

		return utmCoordinates;
	}
}
