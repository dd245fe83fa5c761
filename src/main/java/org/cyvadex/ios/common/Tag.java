/*
 * Pairs an index with a label. The int constructor keeps the given index and the decoded default
 * label; the String constructor keeps the name and leaves index at -1. The static counter and
 * state are shared by all instances, and SlotRegistry's constructor raises counter.
 */
package org.cyvadex.ios.common;

public class Tag {
	public static int counter;
	public static int state;
	public int index = -1;
	public String label;

	public static final String DEFAULT_LABEL = decode("");

	// Reverses the XOR applied to the stored literal.
	private static String decode(final String s) {
		final char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			final int k = i % 5;
			cs[i] = (char) (cs[i] ^ (k == 0 ? 13 : k == 1 ? 3 : k == 2 ? 12 : k == 3 ? 4 : 2));
		}
		return new String(cs).intern();
	}

	public Tag(final int index) {
		this.index = index;
		label = Tag.DEFAULT_LABEL;
	}

	public Tag(final String name) {
		label = name;
	}

	public final int getIndex() {
		return index;
	}

	public final String getLabel() {
		return label;
	}

}
