/*
 * Immutable record of a label stamped with a start time, printed as one text line.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.Clock;

public final class TimestampedName extends TimedRecord {

	public static final String strings;

	public TimestampedName() {
		this(Clock.now());
	}
	/**
	 * Defaults: the label is empty and the time is Clock.now().
	 */
	public TimestampedName(long moment) {
		this("", moment);
	}

	public TimestampedName(String id) {
		this(id, Clock.now());
	}
	public TimestampedName(String id, long moment) {
		super(moment);
		label = id;
	}

	public final String label;

	@Override
	public String toString() {
		// Prints the tag, start millis and label separated by spaces, ending in a newline.
		return strings + " " + getStartMillis() + " "
				+ label + "\n";
	}

	static {
		// decodes the obfuscated record tag
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int slot = pos % 5;
			// Slots 1 and 4 share the same key.
			int key = slot == 0 ? 50 : slot == 2 ? 90 : slot == 3 ? 105 : 58;
			chars[pos] = (char) (chars[pos] ^ key);
		}
		strings = new String(chars).intern();
	}
}
