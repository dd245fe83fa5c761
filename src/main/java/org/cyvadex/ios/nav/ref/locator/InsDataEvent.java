package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.data.INSData;

/**
 * The records of an inertial sensor handed to the locators.
 */
public final class InsDataEvent extends TimedRecord {

	public final INSData data;

	public InsDataEvent(INSData data) {
		super(data.getTimeStamp());
		this.data = data;
	}

	public INSData getData() {
		return data;
	}

	public INSData getInsData() {
		return data;
	}

	public long getTime() {
		return getStartMillis();
	}

	public long getTimestamp() {
		return getStartMillis();
	}
}
