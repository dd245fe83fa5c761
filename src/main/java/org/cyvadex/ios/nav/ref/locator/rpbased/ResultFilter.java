/*
 * Declares filtering a candidate array against a measurement pack and accepting a weighted
 * locator.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.dev.MeasurementPack;

public interface ResultFilter {
	void filter(final Candidate[] candidates, final MeasurementPack pack);
	boolean accept(final WeightedLocator locator);
}
