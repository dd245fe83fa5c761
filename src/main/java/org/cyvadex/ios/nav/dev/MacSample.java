package org.cyvadex.ios.nav.dev;

/**
 * RSSI values collected for a MAC address, one slot per buffered pack.
 * 
 * @see FingerprintAverager
 */
public class MacSample  {

	/** MAC address of the sample. */
	public long mac;

	/** List of RSSI values for the sample. */
	public float[] rssiSums;

	/** Number of packs that contributed an RSSI value. */
	public int count;

	public final FingerprintAverager owner;

	/**
	 * Creates a new {@code MacSample} instance.
	 */
	public MacSample(FingerprintAverager outer)
	{
		owner = outer;
	}
}
