package org.cyvadex.ios.nav.data;

import org.cyvadex.ios.nav.dev.MeasurementPack;

/** Puts the readings of a measurement pack in ascending order of MAC address, as the drivers deliver them. */
public final class PackProcessor {

	private PackProcessor() {
	}

	public static void process(MeasurementPack pack) {
		sort(pack);
	}

	/** Sorts MAC, RSSI and, where present, channels and frequencies together by MAC address. */
	public static void sort(MeasurementPack pack) {
		final int n = pack.MAC.length;
		final boolean channels = pack.channels.length == n, frequencies = pack.frequencies.length == n;
		for (int i = 1; i < n; i++) {
			for (int j = i; j > 0 && pack.MAC[j - 1] > pack.MAC[j]; j--) {
				final long mac = pack.MAC[j];
				pack.MAC[j] = pack.MAC[j - 1];
				pack.MAC[j - 1] = mac;
				final float rssi = pack.RSSI[j];
				pack.RSSI[j] = pack.RSSI[j - 1];
				pack.RSSI[j - 1] = rssi;
				if (channels) {
					swap(pack.channels, j);
				}
				if (frequencies) {
					swap(pack.frequencies, j);
				}
			}
		}
	}

	private static void swap(int[] values, int j) {
		final int value = values[j];
		values[j] = values[j - 1];
		values[j - 1] = value;
	}
}
