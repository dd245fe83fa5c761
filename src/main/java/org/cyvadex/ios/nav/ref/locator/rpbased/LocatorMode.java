/*
 * Fixed set of three serializable mode constants whose ordinals follow creation order, with
 * readResolve mapping each deserialized value back to its shared instance.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Event type.
 */
public final class LocatorMode implements Serializable {
	public static int instanceCount;
	public static final long serialVersionUID = 1L;
	public static final String[] labels;
	public static final LocatorMode primary;
	public static final LocatorMode fallback;
	public static final LocatorMode alternate;
	public static final LocatorMode[] values;
	/**
	 * Value's ordinal.
	 */
	public final int ordinal;
	public final transient String label;
	public LocatorMode(String label) {
		this.label = label;
		// Ordinals come from the shared counter, so primary gets 0, fallback 1 and alternate 2,
		// matching their positions in values.
		this.ordinal = instanceCount++;
	}
	@Override
	public boolean equals(Object o) {
		// Identity comparison is enough because readResolve never lets a second copy of a constant
		// escape deserialization.
		return super.equals(o);
	}
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	public Object readResolve() throws ObjectStreamException {
		// Since label is transient, the deserialized object lacks it; returning the shared
		// instance restores it.
		return values[ordinal];
	}
	@Override
	public String toString() {
		return label;
	}
	static {
		String[] decoded = new String[3];
		String encoded = "";
		int state = -1;
		int index = 0;
		while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char c = chars[pos];
				int mod = pos % 5;
				chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 100 : 15 : 110 : 2 : 55));
			}
			String value = new String(chars).intern();
			switch (state) {
			case 0:
				decoded[index] = value;
				encoded = "";
				state = 1;
				index = 2;
				continue;
			case 1:
				decoded[index] = value;
				break;
			default:
				decoded[index] = value;
				encoded = "";
				state = 0;
				index = 1;
				continue;
			}
			break;
		}
		labels = decoded;
		primary = new LocatorMode(labels[0]);
		// fallback takes labels[2] and alternate labels[1], unlike the order of their ordinals.
		fallback = new LocatorMode(labels[2]);
		alternate = new LocatorMode(labels[1]);
		values = new LocatorMode[]{primary, fallback, alternate};
	}
}
