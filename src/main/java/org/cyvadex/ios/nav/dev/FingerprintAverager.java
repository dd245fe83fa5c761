package org.cyvadex.ios.nav.dev;

import java.util.ListIterator;

/**
 * Averages the RSSI values of the buffered measurement packs per MAC address.
 */

public class FingerprintAverager implements PackSelector, PackListener {

	/** Number of packs in the buffer. */
	public int packSize;

	/** Entries sorted by MAC address. */
	public MacList entries;

	/**
	 * Creates a new {@code FingerprintAverager} instance.
	 */
	public FingerprintAverager() {
		entries = new MacList(this);
	}

	/**
	 * Computes the averages of the averager's entries into a new measurement
	 * pack.
	 * @param packs the buffered measurement packs
	 * @param row index of the current buffer slot
	 * @return a new measurement pack where the average values are saved
	 */
	@Override
	public MeasurementPack select(MeasurementPack[] packs, int row) {
		return fillAverage(packs, row, new MeasurementPack());
	}

	/**
	 * Calculates the average values for the MAC addresses and RSSI list registered.
	 * @param packs the buffered measurement packs
	 * @param row index of the current buffer slot
	 * @param segment pack in which the averages are stored
	 * @return the given pack, filled with the averages
	 */
	public MeasurementPack fillAverage(MeasurementPack[] packs, int row, MeasurementPack segment) {
		boolean maskActivated1 = RssiFilter.sentinel != 0;
		MacSample sample;
		int i = 0;
		ListIterator li = this.entries.list.listIterator();
		int overallSize = entries.list.size();
		segment.MAC = new long[overallSize];
		segment.RSSI = new float[overallSize];
		segment.timestamp = System.currentTimeMillis();
		for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2 || (li.hasNext() && i < overallSize); maskActivated2 = false) {
			sample = (MacSample) li.next();
			segment.MAC[i] = sample.mac;
			float sumAvg = 0.0f;
			int j = 0;
			for (boolean maskActivated3 = maskActivated1 ? true : false; maskActivated3
					|| (j < sample.rssiSums.length); j++, maskActivated3 = false) {
				sumAvg += sample.rssiSums[j];
			}
			sumAvg /= sample.count;
			segment.RSSI[i] = sumAvg;
			i++;
		}
		return segment;
	}

	/**
	 * Removes the values of the old pack from the given slot and adds those of
	 * the next pack.
	 */
	@Override
	public void onPairUpdate(MeasurementPack next, MeasurementPack old, int index) {
		boolean maskActivated1 = RssiFilter.sentinel != 0;
		if (old != null) {
			MacSample ms;
			int i = 0;
			for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2
					|| (i < old.MAC.length); i++, maskActivated2 = false) {
				long mac = old.MAC[i];
				ms = entries.find(mac);
				if (ms != null) {
					ms.rssiSums[index] = 0;
					ms.count--;
					if (ms.count == 0) {
						entries.remove(mac);
					}
				}
			}
		}
		if (next != null) {
			MacSample ms;
			int i = 0;
			for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2 || (i < next.MAC.length); i++, maskActivated2 = false) {

				long mac = next.MAC[i];
				ms = entries.find(mac);
				if (ms == null) {
					ms = new MacSample(this);
					ms.mac = mac;
					ms.rssiSums = new float[packSize];
					entries.insert(ms);

				}
				ms.rssiSums[index] = next.RSSI[i];
				ms.count++;
			}
		}
	}

	/**
	 * Rebuilds the entries from all the packs of the buffer.
	 */
	@Override
	public void onBatch(MeasurementPack[] buffer, int size) {
		entries = new MacList(this);
		MeasurementPack mp;
		packSize = buffer.length;
		boolean maskActivated1 = RssiFilter.sentinel != 0;

		int i = 0;
		for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2
				|| (i < buffer.length); i++, maskActivated2 = false) {
			mp = buffer[i];
			int j = 0;
			for (boolean maskActivated3 = maskActivated1 ? true : false; maskActivated3
					|| (j < mp.MAC.length); j++, maskActivated3 = false) {
				MacSample ms;
				long mac = mp.MAC[j];
				ms = entries.find(mac);
				if (ms == null) {
					ms = new MacSample(this);
					ms.mac = mac;
					ms.rssiSums = new float[buffer.length];
					entries.insert(ms);

				}
				ms.rssiSums[i] = mp.RSSI[j];
				ms.count++;
			}
		}
	}
}
