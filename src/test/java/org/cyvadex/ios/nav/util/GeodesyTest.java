package org.cyvadex.ios.nav.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.junit.Test;

/**
 * WGS84 to UTM and back, and to a site's local frame and back, against an independent
 * computation in the test (Krueger's series in the third flattening, WGS84, northern zones).
 */
public class GeodesyTest {

	static final double[][] POINTS = { { 48.0, 9.0 }, { 52.52, 13.405 }, { 60.0, 10.5 }, { 40.7484, -73.9857 } };

	/** Easting and northing by Krueger's series. */
	static double[] utm(double latDeg, double lonDeg) {
		int zone = (int) Math.floor((lonDeg + 180) / 6) + 1;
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
		return new double[] { 500000 + k0 * bigA * e, k0 * bigA * nn, zone };
	}

	static double atanh(double x) {
		return 0.5 * Math.log((1 + x) / (1 - x));
	}

	@Test
	public void utmConverterAndUtmProjectionMatchTheSeriesAndGoBack() {
		for (double[] p : POINTS) {
			double[] expected = utm(p[0], p[1]);
			UtmPoint[] results = { UtmConverter.toUtm(new LatLon(p[0], p[1])), UtmProjection.toUtm(new LatLon(p[0], p[1])) };
			for (UtmPoint u : results) {
				assertEquals((int) expected[2], u.getZone());
				assertEquals(expected[0], u.getEasting(), 0.01);
				assertEquals(expected[1], u.getNorthing(), 0.01);
			}
			LatLon[] back = { UtmConverter.toLatLng(results[0]), UtmProjection.toLatLon(results[1]) };
			for (LatLon b : back) {
				assertEquals(p[0], b.getLatitude(), 1e-7);
				assertEquals(p[1], b.getLongitude(), 1e-7);
			}
		}
	}

	@Test
	public void siteFramesGoThereAndBack() {
		PositionWGS84 origin = new PositionWGS84(52.52f, 13.405f, 30f);
		PositionWGS84 reference = new PositionWGS84(52.5206f, 13.4058f);
		Site flat = new Site("flat", origin);
		Site rotated = new Site("rotated", origin);
		rotated.wgs84Reference = reference;
		double[] o = utm(origin.Latitude, origin.Longitude);
		double[] r = utm(reference.Latitude, reference.Longitude);
		double angle = Math.atan2(r[1] - o[1], r[0] - o[0]);
		PositionWGS84 point = new PositionWGS84(52.5211f, 13.4031f, 42f);
		double[] pu = utm(point.Latitude, point.Longitude);
		double dx = pu[0] - o[0], dy = pu[1] - o[1];

		SiteConverter[] converters = { flat.getConverter(), new ToggledSiteConverter(flat), rotated.getConverter() };
		double[][] expected = { { dx, dy }, { dx, dy },
				{ dx * Math.cos(angle) + dy * Math.sin(angle), -dx * Math.sin(angle) + dy * Math.cos(angle) } };
		for (int i = 0; i < converters.length; i++) {
			Position3D local = converters[i].toLocal(point);
			assertSame(converters[i].getSite(), local.site);
			assertEquals(expected[i][0], local.x, 0.02);
			assertEquals(expected[i][1], local.y, 0.02);
			assertEquals(42f, local.z, 0f);
			PositionWGS84 back = converters[i].toWgs84(local);
			assertEquals(point.getLatitude(), back.getLatitude(), 1e-5);
			assertEquals(point.getLongitude(), back.getLongitude(), 1e-5);
		}
		// the site hands positions its own converter: the rotated frame for a site with a reference
		Position3D viaSite = new Position3D((float) expected[2][0], (float) expected[2][1], 0f, rotated);
		assertEquals(point.getLatitude(), viaSite.toWGS84().getLatitude(), 1e-5);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aPositionOfAnotherSiteIsRefused() {
		Site site = new Site("a", new PositionWGS84(48f, 9f));
		site.getConverter().toWgs84(new Position3D(1f, 2f, 0f, new Site("b", new PositionWGS84(48f, 9f))));
	}

	@Test
	public void aSiteSouthOfTheEquatorGoesThereAndBack() {
		Site south = new Site("south", new PositionWGS84(-33.8688f, 151.2093f));
		PositionWGS84 point = new PositionWGS84(-33.8650f, 151.2150f, 5f);
		ToggledSiteConverter converter = new ToggledSiteConverter(south);
		PositionWGS84 back = converter.toWgs84(converter.toLocal(point));
		assertEquals(point.getLatitude(), back.getLatitude(), 1e-5);
		assertEquals(point.getLongitude(), back.getLongitude(), 1e-5);
	}
}
