package org.cyvadex.ios.nav.tool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cyvadex.ios.nav.data.PackProcessor;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Maps MAC addresses to the ids of the reference points where they are
 * received with the strongest signal.
 */
public class Sequencer {
	public static int loopFlag;

	/**
	 * Map from mac address to the id of its reference point.
	 */
	public final Map<Long, Integer> macToIndex = new HashMap<Long, Integer>();

	/**
	 * Map from mac address to its strongest signal and reference point id.
	 */
	public final Map<Long, WeightedIndex> macToSignal = new HashMap<Long, WeightedIndex>();

	/**
	 * Returns index of the given mac address or <tt>-1</tt> if it does not
	 * exist.
	 * 
	 * @param mac
	 *            mac address
	 * 
	 * @return index of the mac address or <tt>-1</tt>
	 */
	private int indexOf(final long mac) {
		return macToIndex.containsKey(mac) ? macToIndex.get(mac).intValue()
				: -1;
	}

	/**
	 * Returns the index of the first known mac address of the measurement
	 * pack, after the pack has been sorted, or <tt>-1</tt> if none is known.
	 * 
	 * @param mp
	 *            measurement pack
	 * 
	 * @return index of the appropriate mac address
	 */
	private int findIndex(final MeasurementPack mp) {
		// ensure the validity of measurement pack
		if (mp == null || mp.MAC == null || mp.MAC.length <= 0) {
			return -1;
		}
		PackProcessor.sort(mp);
		for (int i = 0; i < mp.MAC.length; i++) {
			final int index = indexOf(mp.MAC[i]);
			if (index != -1) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Returns the reference point of the fingerprint whose id is the index of
	 * the pack's first known mac address, or <tt>null</tt>.<br>
	 * <br>
	 * <b>Note:</b> the points are searched from the start if the index is
	 * below half of the last point's id, otherwise from the end.
	 * 
	 * @param m
	 *            measurement pack
	 * @param fp
	 *            fingerprint
	 * 
	 * @return appropriate reference point or <tt>null</tt>
	 */
	public ReferencePoint findReferencePoint(final MeasurementPack m,
			final Fingerprint fp) {
		final int index = findIndex(m);
		ReferencePoint rp;

		if (fp == null || fp.getReferencePoints().isEmpty()) {
			return null;
		}
		final int n = fp.getReferencePoints().size();
		// choose the search direction
		if (n == 0) {
			return null;
		} else if (index < (fp.getReferencePoints().get(n - 1).Id / 2)) {
			// search from the start
			for (int i = 0; i < n; i++) {
				rp = fp.getReferencePoints().get(i);
				if (index == rp.Id) {
					return rp;
				}
			}
			if (loopFlag == 0) {
				return null;
			}
		}
		// search from the end
		for (int i = n - 1; i >= 0; i--) {
			rp = fp.getReferencePoints().get(i);
			if (index == rp.Id) {
				return rp;
			}
		}
		return null;
	}

	/**
	 * Records for each mac address of the given reference point the strongest
	 * signal seen so far.
	 * 
	 * @param rp
	 *            the reference point to be added
	 */
	public void addPoint(final ReferencePoint rp) {
		WeightedIndex ws;
		long mac;

		if (rp == null) {
			return;
		}
		for (int i = 0; i < rp.MAC.length; i++) {
			mac = rp.MAC[i];
			if (macToSignal.containsKey(mac) == false) {
				macToSignal.put(mac, new WeightedIndex(this, rp.RSSI[i], rp.Id));
				if (loopFlag == 0)
					continue;
			}
			ws = macToSignal.get(mac);
			if (rp.RSSI[i] > ws.getWeight()) {
				macToSignal.put(mac, new WeightedIndex(this, rp.RSSI[i], rp.Id));
			}
		}
	}

	/**
	 * Build the sequencer.
	 * 
	 * @param f
	 *            fingerprint
	 */
	public synchronized void load(final Fingerprint f) {
		macToSignal.clear();
		macToIndex.clear();
		if (f == null) {
			return;
		}
		Iterator<ReferencePoint> it = f.getReferencePoints().iterator();
		if (loopFlag != 0) {
			addPoint(it.next());
		}
		while (it.hasNext()) {
			addPoint(it.next());
		}
		Iterator<Long> macs = macToSignal.keySet().iterator();
		while (macs.hasNext()) {
			long mac = macs.next().longValue();
			macToIndex.put(mac, macToSignal.get(mac).getIndex());
		}
	}
}
