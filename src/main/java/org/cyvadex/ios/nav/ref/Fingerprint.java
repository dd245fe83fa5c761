package org.cyvadex.ios.nav.ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class representing a fingerprint made up of <code>ReferencePoint</code>s.
 */
public class Fingerprint {
	public final List<ReferencePoint> referencePoints = new ArrayList<ReferencePoint>();
	public final List<Long> macAddresses = new ArrayList<Long>();
	public int sampleCount;
	public int index;
	
	public static final String header;

	// Decodes the text constant.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = i % 5 == 0 ? 18 : i % 5 == 1 ? 91 : i % 5 == 2 ? 90 : i % 5 == 3 ? 108 : 118;
			chars[i] = (char) (chars[i] ^ key);
		}
		header = new String(chars).intern();
	}

	public final List<ReferencePoint> getReferencePoints() {
		return referencePoints;
	}

	public final void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public final void setReferencePoints(List<ReferencePoint> referencePoints) {
		if (referencePoints != null) {
			reset();
			this.referencePoints.addAll(referencePoints);
		}
	}
	
	/**
	 * Returns the sorted list of unique MAC addresses found in the referenced points of the print.
	 * The list is collected on first use.
	 */
	public final List<Long> getMacAddresses() {
		if (macAddresses.isEmpty()) {
			collectMacAddresses();
		}
		return macAddresses;
	}
	
	private void collectMacAddresses() {
		macAddresses.clear();
		for (ReferencePoint point: referencePoints) {
			for (long mac: point.MAC) {
				if (!macAddresses.contains(mac)) {
					macAddresses.add(mac);
				}
			}
		}
		Collections.sort(macAddresses);
	}

	/**
	 * Resets the fingerprint settings - also called before importing a different set of reference points.
	 */
	public final void reset() {
		this.index = 0;
		this.sampleCount = 0;
		this.referencePoints.clear();
		this.macAddresses.clear();
	}
	
	@Override
	public final String toString() {
		StringBuilder myPrint = new StringBuilder(header);
		myPrint.append(index).append(',');
		for (ReferencePoint point: referencePoints) {
			myPrint.append(point);
		}
		myPrint.append(')');
		return myPrint.toString();
	}

}
