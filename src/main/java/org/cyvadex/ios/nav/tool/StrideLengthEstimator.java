/*
 * Contract for estimating a stride length from timed vectors and reading that value back.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.ref.locator.TimedVector;

public interface StrideLengthEstimator {
	public double estimate(TimedVector[] vectors);

	public double getValue();
}
