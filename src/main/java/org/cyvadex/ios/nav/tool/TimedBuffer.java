/*
 * Pairs a timestamp with a running-statistics buffer of the given capacity.
 */
package org.cyvadex.ios.nav.tool;

public class TimedBuffer {
	public long timestamp;
	public RunningStatistics buffer;

	public TimedBuffer(long time, int capacity) {
		timestamp = time;
		buffer = new RunningStatistics(capacity);
	}
}
