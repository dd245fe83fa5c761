package org.cyvadex.ios.nav.tool;

import java.util.Vector;

import org.cyvadex.ios.nav.dev.MeasurementPack;

public class ApScanCache {
	public int cursor = 0;

	/** Buffer length for each AP */
	public int maxSize;

	/** Collection of entries */
	public Vector entries = new Vector();

	public ApScanCache(int size) {
		maxSize = size;
	}

	public void advance() {
		cursor++;
		if (cursor >= maxSize)
			cursor = 0;
	}

	public void updateFromScan(MeasurementPack pack) {

		// Loop over both structures, building / updating entries
		int i = 0;
		int j = 0;
		while ((i < pack.MAC.length) && (j < entries.size())) {
			float rssi = pack.RSSI[i];
			// AP MACs are sent out sorted
			if (!((rssi <= 0) && (rssi >= -100))) {
				i++;
			}else{
				TimedBuffer entry = (TimedBuffer) entries.get(j);
				long separation = entry.timestamp - pack.MAC[i];
				if (separation > 0) {
					entry = new TimedBuffer(pack.MAC[i],
							maxSize);
					entries.add(j, entry);
					separation = 0;
				}
				if (separation == 0) {
					entry.buffer.update(rssi, cursor);
					j++;
					i++;
					continue;
				}

				// Check if there are still some values buffered
				if (entry.buffer.getCount() <= 1) {
					entries.remove(j);
				} else {
					entry.buffer.update(Double.NaN, cursor);
					j++;
				}
			}
		}
		// Process those items which exist remotely but do not exist locally
		while (i < pack.MAC.length) {
			float rssi = pack.RSSI[i];
			i++;
			if (!((rssi <= 0) && (rssi >= -100))) {
				continue;
			}
			TimedBuffer entry = new TimedBuffer(pack.MAC[i - 1],
					maxSize);
			entry.buffer.update(pack.RSSI[i - 1], cursor);
			entries.add(j++, entry);
		}
		// Process those items which exist locally only
		while (j < entries.size()) {
			TimedBuffer entry = (TimedBuffer) entries.get(j);
			if (entry.buffer.getCount() <= 1) {
				entries.remove(j);
			} else {
				entry.buffer.update(Double.NaN, cursor);
				j++;
			}
		}
	}
}
