/*
 * Holds a movement offset with its accuracy and timestamp. heading turns the offset into a
 * direction. toString joins the fields with a suffix chosen by the stale flag.
 */
package org.cyvadex.ios.nav.pos;

import java.io.Serializable;

public class Motion implements Serializable{
	public float offsetX;
	public float offsetY;
	public long timestamp;
	public float accuracy;

	public final static String[] strings = {
			s("".toCharArray()),
			s("".toCharArray()), s("".toCharArray()) };
	/**
	 * Transient, so a deserialized Motion reads false here.
	 */
	public transient boolean stale = false;

	public static final long serialVersionUID = 2L;

	/**
	 * Stamps the current time and clears stale; the constructor calls it, so every new Motion is
	 * timestamped.
	 */
	public void reset() {
		timestamp = System.currentTimeMillis();
		stale = false;
	}

	public float heading() {
		// atan2 gives radians in -pi..pi from the positive x axis; offset (0, 1) gives pi/2, and
		// (0, 0) gives 0.
		return (float) Math.atan2(offsetY, offsetX);
	}

	public Motion() {
		reset();
	}

	@Override
	public String toString() {
		return stale ? (strings[1] + offsetX + "" + offsetY + "" + accuracy + strings[2])
				: (strings[1] + offsetX + "" + offsetY + "" + accuracy + strings[0]);
	}

	static String s(char[] s) {
		int i = 0;
		int q;
		char c;

		while (s.length > i) {
			q = i % 5;
			c = s[i];
			s[i] = (char) (c ^ (q == 0 ? 47 : (q == 1 ? 124 : (q == 2 ? 39 : (q == 3 ? 27 : 110)))));
			i++;
		}

		return new String(s).intern();
	}
}
