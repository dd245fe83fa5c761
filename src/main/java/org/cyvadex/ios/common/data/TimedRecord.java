package org.cyvadex.ios.common.data;

/** A name stamped with a time. */
public final class TimedRecord {
	public final String name;
	public final long time;

	public TimedRecord(final String name, final long time) {
		this.name = name;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}
}
