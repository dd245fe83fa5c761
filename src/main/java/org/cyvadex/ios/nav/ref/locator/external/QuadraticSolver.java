/*
 * Validates a configured coefficient triple for its QuadraticModel and derives the model's limit
 * from the curve's roots. check splits the value on a separator built in the static block and
 * requires exactly three parsable floats. It stores them in the model and then calls solve, which
 * falls back to 8.0 whenever the computed limit is not positive.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import org.cyvadex.ios.common.conf.ValueChecker;

public class QuadraticSolver implements ValueChecker
{
	public final QuadraticModel owner;
	public static final String strings;

	public QuadraticSolver(QuadraticModel model) { owner = model; }

	// sets the limit to a positive root of the quadratic, or 8.0 when none is found
	private void solve() {
		boolean DEBUG = GPSNavigator.debugMode;
		// Starting from 0 means any case that sets nothing ends in the 8.0 fallback; a negative
		// discriminant is one example.
		QuadraticModel.setLimit(owner, 0);
		double discriminant, root1, root2;
		float A = QuadraticModel.getCoefficients(owner)[0], B = QuadraticModel.getCoefficients(owner)[1], C = QuadraticModel.getCoefficients(owner)[2];
		if (A == 0.0f) {
			// Linear case: the single root is -C/B, so B=2, C=-4 gives limit 2. B=0 leaves 0,
			// which then becomes 8.0.
			if (B != 0.0f) { QuadraticModel.setLimit(owner, -C / B); }
			if (QuadraticModel.getLimit(owner) <= 0) { QuadraticModel.setLimit(owner, 8.0); }
			return;
		}
		discriminant = B * B - (4.0f * A * C);
		do {
			if (discriminant == 0.0) {
				QuadraticModel.setLimit(owner, -B / (2.0f * A));
				if (!DEBUG) { break; }
			}
			if (discriminant > 0.0) {
				root1 = (-B + Math.sqrt(discriminant)) / (2.0f * A);
				root2 = (-B - Math.sqrt(discriminant)) / (2.0f * A);
				if (root1 > 0.0 && root2 > 0.0) {
					// When both roots are positive the smaller one is used, or the larger in debug
					// mode. A=1, B=-3, C=2 gives roots 2 and 1, so the limit is 1. Otherwise the
					// larger root is used: A=1, B=0, C=-4 gives 2.
					QuadraticModel.setLimit(owner, Math.min(root1, root2));
					if (DEBUG) { QuadraticModel.setLimit(owner, Math.max(root1, root2)); }
				} else { QuadraticModel.setLimit(owner, Math.max(root1, root2)); }
			}
		} while (false);
		if (QuadraticModel.getLimit(owner) <= 0) { QuadraticModel.setLimit(owner, 8.0); }
	}
	@Override
	public boolean check(String key, String value) {
		String[] constants = value.split(strings);
		// A value that splits into any other number of parts is rejected before the model is
		// touched.
		if (constants == null || constants.length != 3) { return false; }
		QuadraticModel.setCoefficients(owner, new float[constants.length]);
		try {
			QuadraticModel.getCoefficients(owner)[0] = Float.parseFloat(constants[0]);
			QuadraticModel.getCoefficients(owner)[1] = Float.parseFloat(constants[1]);
			QuadraticModel.getCoefficients(owner)[2] = Float.parseFloat(constants[2]);
		} catch (NumberFormatException e) { return false; }
		solve();
		return true;
	}
	
	static {
		// Builds the split separator by applying a five-key XOR cycle to each character.
		char[] chars = "".toCharArray();
		int len = chars.length;
		for (int i = 0; len > i; ++i) {
			char c1 = chars[i];
			switch (i % 5) {
				case 0:
					c1 ^= '!';
					break;
				case 1:
					c1 ^= 5;
					break;
				case 2:
					c1 ^= '=';
					break;
				case 3:
					c1 ^= 69;
					break;
				default:
					c1 ^= 6;
			}
			chars[i] = c1;
		}
		strings = new String(chars).intern();
	}
}
