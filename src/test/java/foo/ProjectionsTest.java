package foo;

import static org.junit.Assert.assertEquals;

import org.cyvadex.ios.gui.Point2;
import org.junit.Test;

/**
 * UTM through Projections/TransverseMercator against an independent computation in the test
 * (Krueger's series in the third flattening, WGS84).
 */
public class ProjectionsTest {

	/** Easting and northing by Krueger's series, for the zone's central meridian. */
	static double[] utm(double lonDeg, double latDeg, int zone, boolean south) {
		double a = 6378137.0, f = 1 / 298.257223563, k0 = 0.9996;
		double n = f / (2 - f), n2 = n * n, n3 = n2 * n;
		double bigA = a / (1 + n) * (1 + n2 / 4 + n2 * n2 / 64);
		double[] alpha = { n / 2 - 2 * n2 / 3 + 5 * n3 / 16, 13 * n2 / 48 - 3 * n3 / 5, 61 * n3 / 240 };
		double phi = Math.toRadians(latDeg), lambda = Math.toRadians(lonDeg - (zone * 6 - 183));
		double c = 2 * Math.sqrt(n) / (1 + n);
		double t = Math.sinh(atanh(Math.sin(phi)) - c * atanh(c * Math.sin(phi)));
		double xi = Math.atan(t / Math.cos(lambda)), eta = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));
		double e = eta, nn = xi;
		for (int j = 1; j <= 3; j++) {
			e += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			nn += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		return new double[] { 500000 + k0 * bigA * e, (south ? 10000000 : 0) + k0 * bigA * nn };
	}

	static double atanh(double x) {
		return 0.5 * Math.log((1 + x) / (1 - x));
	}

	private static void check(double lon, double lat, int zone, String... params) {
		boolean south = String.join(" ", params).contains("south");
		Projection projection = Projections.create(params);
		Point2 en = projection.forward(new Point2(lon, lat), new Point2());
		double[] expected = utm(lon, lat, zone, south);
		assertEquals("easting " + lon + "," + lat, expected[0], en.getX(), 0.01);
		assertEquals("northing " + lon + "," + lat, expected[1], en.getY(), 0.01);
		Point2 back = projection.inverse(new Point2(en.getX(), en.getY()), new Point2());
		assertEquals(lon, back.getX(), 1e-8);
		assertEquals(lat, back.getY(), 1e-8);
	}

	@Test
	public void utmForwardAndBackMatchesTheIndependentSeries() {
		// parameters as UtmProjection passes them: its hidden keys are empty, the zone stays
		check(9.0, 48.0, 32, "", "32", "", "", "", "");
		check(13.405, 52.52, 33, "", "33", "", "", "", "");
		check(10.5, 60.0, 32, "", "32", "", "", "", "");
		check(-73.9857, 40.7484, 18, "", "18", "", "", "", "");
		check(151.2093, -33.8688, 56, "+proj=utm", "+zone=56", "+south");
	}

	@Test
	public void sphericalForwardScalesBothAxesOnce() {
		TransverseMercator tm = (TransverseMercator) Projections.create(new String[] { "32" });
		tm.eccentricitySquared = 0;
		tm.setup();
		Point2 en = tm.forward(new Point2(12.0, 48.0), new Point2());
		double k0R = 0.9996 * 6378137.0, phi = Math.toRadians(48.0), dlon = Math.toRadians(3.0);
		assertEquals(500000 + k0R * atanh(Math.cos(phi) * Math.sin(dlon)), en.getX(), 0.01);
		assertEquals(k0R * Math.atan(Math.tan(phi) / Math.cos(dlon)), en.getY(), 0.01);
	}

	@Test(expected = ProjectionException.class)
	public void noZoneIsRefused() {
		Projections.create(new String[] { "", "", "" });
	}
}
