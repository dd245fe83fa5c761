package org.cyvadex.ios.nav.dev;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * List of MAC samples.
 *
 * @see FingerprintAverager
 */
public class MacList  {

	/** Samples kept in order of their MAC address. */
	public LinkedList list;
	public final FingerprintAverager owner;
	/**
	 * Creates a new {@code MacList} instance.
	 */
	public MacList(FingerprintAverager outer) {
		owner = outer;
		list = new LinkedList();
	}

	/**
	 * Removes the first sample with the MAC address specified from the list.
	 * @param mac the MAC address to remove
	 */
	public void remove(long mac) {
		boolean maskActivated1 = RssiFilter.sentinel != 0;
		ListIterator li = list.listIterator();
		MacSample sample;
		boolean maskActivated2 = maskActivated1 ? true : false;
		while (maskActivated2 || li.hasNext()) {
			sample = (MacSample) li.next();
			maskActivated2 = false;
			while (sample.mac == mac) {
				li.remove();
				if (maskActivated1) {
					break;
				}
				return;
			}
		}
	}

	/**
	 * Inserts the sample in MAC order, replacing a sample with the same MAC.
	 * @param sample the sample to add
	 */
	public void insert(MacSample sample) {
		boolean maskActivated1 = RssiFilter.sentinel != 0;
		MacSample ms;
		boolean passed = false;
		ListIterator li = list.listIterator();
		for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2 || li
				.hasNext();) {
			ms = (MacSample) li.next();
			maskActivated2 = false;
			if (ms.mac == sample.mac) {
				li.set(sample);
				return;
			}
			if (ms.mac > sample.mac) {
				passed = true;
				break;
			}
		}

		// Step back only over a greater MAC, so the sample goes before it.
		if (passed && li.hasPrevious()) {
			li.previous();
		}
		li.add(sample);
	}

	/**
	 * Looks for a MAC address.
	 * @param mac the MAC address to look for
	 * @return the sample with that MAC address, or {@code null}
	 */
	public MacSample find(long mac) {
		boolean maskActivated1 = RssiFilter.sentinel != 0;
		MacSample sample;
		ListIterator li = list.listIterator();
		for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2 || li
				.hasNext();) {
			sample = (MacSample) li.next();
			maskActivated2 = false;
			while (sample.mac == mac) {
				return sample;
			}
		}
		return null;
	}
}
