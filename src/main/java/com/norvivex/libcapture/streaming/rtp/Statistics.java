package com.norvivex.libcapture.streaming.rtp;

/**
 * Running average of the last COUNT values pushed.
 */
public class Statistics {
	public static final int COUNT = 50;

	public final long[] values = new long[COUNT];
	public int size = 0;
	public int next = 0;
	public long sum = 0;

	public void push(long value) {
		if (size == COUNT)
			sum -= values[next];
		else
			size++;
		values[next] = value;
		sum += value;
		next = (next + 1) % COUNT;
	}

	/** 0 before the first push. */
	public long average() {
		return size == 0 ? 0 : sum / size;
	}
}
