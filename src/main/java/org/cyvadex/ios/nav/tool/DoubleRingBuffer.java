/*
 * Fixed-capacity circular store of doubles: add overwrites the slot at head and moves head on, and
 * get reads relative to head.
 */
package org.cyvadex.ios.nav.tool;

public class DoubleRingBuffer {
	public double[] values;
	public int head;

	public DoubleRingBuffer(int capacity) {
		values = new double[capacity];
	}

	public double get(int index) {
		// Indexes count from head, so get(-1) is the newest value; e.g. capacity 4, head 1:
		// get(-1) reads slot 0 and get(-2) reads slot 3.
		int position = index + head;
		if (position < 0) {
			position += values.length;
			if (AppConfig.disabled) {
				position %= values.length;
			}
		} else {
			position %= values.length;
		}
		return values[position];
	}

	public void add(double value) {
		values[head] = value;
		head++;
		if (head >= values.length) {
			head = 0;
		}
	}
}
