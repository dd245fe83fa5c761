/*
 * Adds an in-motion flag to a MeasurementPack. The copy constructor takes the flag from the source
 * only when the source is also a MotionFlagMeasurementPack and leaves it false otherwise. equals
 * requires matching flags on top of super.equals, and toString lists each MAC in hex with its
 * RSSI.
 */
package org.cyvadex.ios.nav.tool.trailrecorder;

import org.cyvadex.ios.nav.dev.MeasurementPack;

public class MotionFlagMeasurementPack extends MeasurementPack {

	public static final long serialVersionUID = 3614226292405391964L;

	public static final String DESCRIPTION_PREFIX;

	// Decode the description prefix
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 29 : mod == 1 ? 82 : mod == 2 ? 22 : mod == 3 ? 45 : 69));
		}
		DESCRIPTION_PREFIX = new String(chars).intern();
	}

	public boolean isInMotion;

	public MotionFlagMeasurementPack(MeasurementPack wlanPack) {
		super(wlanPack);
		
		if (wlanPack instanceof MotionFlagMeasurementPack) {
			isInMotion = ((MotionFlagMeasurementPack)wlanPack).isInMotion;
		}
	}
	
	public MotionFlagMeasurementPack() { }


	@Override
	public boolean equals(Object obj) {
		// Identity alone isn't enough: even when this == obj, the result is still ANDed with
		// super.equals. A null argument always gives false.
		boolean result = (obj != null && this == obj);
		if (!result && obj != null) {
			if (obj instanceof MotionFlagMeasurementPack) {
				MotionFlagMeasurementPack that = (MotionFlagMeasurementPack)obj; 
				result = (that.isInMotion == this.isInMotion);
			}
		}
		
		result = (result && super.equals(obj));
		
		 return result;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses. Only the flag feeds the hash, which
		// stays consistent with equals because equal packs share the same flag.
		int scale = this.isInMotion ? 1231 : 1237;
		hash = 31 * hash + scale;
		return hash;
	}

	@Override
	public String toString() {
		String str;
		if (this.isInMotion)
			str = DESCRIPTION_PREFIX + this.RSSI.length + "";
		else
			str = DESCRIPTION_PREFIX + this.RSSI.length + "";
		
		// Assumes MAC has at least as many entries as RSSI.
		for (int i = 0; i < this.RSSI.length; i++)
			str = str + "(" + Long.toHexString(this.MAC[i])
						+ "|" + this.RSSI[i] + ")";		
		
		str = str + ")";
		
		return str;
	}
	
}
