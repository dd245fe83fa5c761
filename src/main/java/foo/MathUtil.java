package foo;

/**
 * Helpers of the projections: the meridian arc of an ellipsoid of semi-major axis 1 as a series in
 * its eccentricity, and its inverse.
 */
public final class MathUtil {

	/** acos that takes arguments slightly beyond [-1, 1] from rounding. */
	public static double acos(double v) {
		return Math.acos(Math.max(-1.0, Math.min(1.0, v)));
	}

	/**
	 * The coefficients of M(phi) = c0 phi - c1 sin 2phi + c2 sin 4phi - c3 sin 6phi + c4 sin 8phi
	 * for the squared eccentricity es.
	 */
	public static double[] meridianCoefficients(double es) {
		double e4 = es * es, e6 = e4 * es, e8 = e6 * es;
		return new double[] {
				1 - es / 4 - 3 * e4 / 64 - 5 * e6 / 256 - 175 * e8 / 16384,
				3.0 / 8 * (es + e4 / 4 + 15 * e6 / 128 - 455 * e8 / 4096),
				15.0 / 256 * (e4 + 3 * e6 / 4 - 77 * e8 / 128),
				35.0 / 3072 * (e6 - 41 * e8 / 32),
				315.0 / 131072 * e8 };
	}

	/** Length of the meridian arc from the equator to latitude phi (sin and cos of phi given). */
	public static double meridianLength(double phi, double sphi, double cphi, double[] en) {
		double s2 = 2 * sphi * cphi, c2 = cphi * cphi - sphi * sphi;
		double s4 = 2 * s2 * c2, c4 = c2 * c2 - s2 * s2;
		double s6 = s4 * c2 + c4 * s2, s8 = 2 * s4 * c4;
		return en[0] * phi - en[1] * s2 + en[2] * s4 - en[3] * s6 + en[4] * s8;
	}

	/** The latitude whose meridian arc has the given length (Newton's method). */
	public static double inverseMeridianLength(double arc, double es, double[] en) {
		double phi = arc / en[0];
		for (int i = 0; i < 20; i++) {
			double s = Math.sin(phi), c = Math.cos(phi);
			double t = 1 - es * s * s;
			double step = (meridianLength(phi, s, c, en) - arc) * t * Math.sqrt(t) / (1 - es);
			phi -= step;
			if (Math.abs(step) < 1e-12) return phi;
		}
		throw new ProjectionException("meridian arc " + arc);
	}
}
