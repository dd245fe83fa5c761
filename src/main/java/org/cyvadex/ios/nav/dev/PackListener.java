package org.cyvadex.ios.nav.dev;

/**
 * Interface which defines callback on new measurements.
 */
public interface PackListener {
	public void onPairUpdate(MeasurementPack prev, MeasurementPack current, int elapsedMillis);
	public void onBatch(MeasurementPack[] packs, int elapsedMillis);
}
