/*
 * Holds three quadratic coefficients and a cutoff limit for a GPSNavigator, and evaluates the
 * curve as a value capped at one. The constructor creates a QuadraticSolver and registers it with
 * the configuration store under a fixed key. Coefficients and limit are set only when a configured
 * value passes the solver's check. evaluate depends on that, because coefficients starts out null.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

public class QuadraticModel
{
	/**
	 * The largest t that evaluate still accepts; the solver writes it from the curve's roots.
	 */
	public double limit;
	public final double defaultLimit;
	public final GPSNavigator navigator;
	public final QuadraticSolver solver;
	public float[] coefficients;

	public static final String[] strings;

	public QuadraticModel(GPSNavigator navigator) {
		this.navigator = navigator;
		defaultLimit = 8.0;
		solver = new QuadraticSolver(this);
		register();
	}

	// coefficients[0]*t^2 + coefficients[1]*t + coefficients[2], clamped to [0, 1]; 0 when negative or beyond the limit
	public float evaluate(float t) {
		boolean DEBUG = GPSNavigator.debugMode;
		float ret = 0;
		// Example: coefficients {-1, 0, 1} give 0.75 at t=0.5 and 1.0 at t=0, while t=2 gives -3
		// and so returns 0.
		ret = (float) Math.pow((double) t, 2) * coefficients[0] + t * coefficients[1] + coefficients[2];
		if (ret < 0 || t > limit) {
			// In debug mode each zero result also increments the shared
			// AbstractService.instanceCount, which LastPositionNavigator.reset reads.
			if (DEBUG) { AbstractService.instanceCount += 1; }
			return 0;
		}
		return ret > 1.0f ? 1.0f : ret;
	}
	
	static {
		// Builds the key and default strings used by register, filling slot 0 and then slot 1,
		// each passed through a five-key XOR cycle.
		int pos, quad; String tmp = "";
		String[] fifties = { "", "" };
		for (pos = -1, quad = 0; ; ) {
			char[] chars = tmp.toCharArray();
			int par = chars.length;
			for (int i = 0; par > i; ++i) {
				char c1 = chars[i];
				switch (i % 5) {
					case 0:
						c1 ^= 'L';
						break;
					case 1:
						c1 ^= 18;
						break;
					case 2:
						c1 ^= 7;
						break;
					case 3:
						c1 ^= 118;
						break;
					default:
						c1 ^= 55;
				}
				chars[i] = c1;
			}
			tmp = new String(chars).intern();
			if (pos == 0) {
				fifties[quad] = tmp;
				break;
			}
			fifties[quad] = tmp;
			tmp = "";
			pos = 0;
			quad = 1;
		}
		strings = fifties;
	}

	public void register() { ConfigManager.store.putChecked(strings[0], strings[1], solver); }
	public void unregister() {
		ConfigManager.store.addValidator(strings[0], solver);
	}

	public static float[] getCoefficients(QuadraticModel model) { return model.coefficients; }
	public static void setCoefficients(QuadraticModel model, float[] newVal) { model.coefficients = newVal; }
	public static double getLimit(QuadraticModel model) { return model.limit; }
	public static void setLimit(QuadraticModel model, double newVal) { model.limit = newVal; }
}
