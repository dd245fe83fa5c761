package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.Clock;

public abstract class TimedRecord implements LocatorEvent
{
	
	/**
	 * Creates a reading stamped with the current time.
	 */
	public TimedRecord( ) { this( Clock.now() ); }

	public TimedRecord(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Gets the timestamp at which the reading was initialized.
	 * @return The fix point time.
	 */
	public final long getStartMillis() {
		return startTime;
	}

	/**
	 * Returns the number of cycles ellapsed with respect to the cycle time.
	 * 
	 * @param cycleTime
	 *            The base cycle time.
	 * @return The number of cycles ellapsed.
	 */
	public final long elapsedIntervals(final long cycleTime) {
		long ellapsedIntervals = 1;
		if (cycleTime > 0) {
			ellapsedIntervals = ((Clock.now() - startTime) / cycleTime) + 1;
		}
		return ellapsedIntervals;
	}

	/**
	 * Gets whether or not the reading has expired.
	 * 
	 * @return True, if the reading has expired.
	 */
	public final boolean isExpired() {
		long currentTime = Clock.now();
		return ((currentTime - startTime) > timeoutMillis);
	}

	public static boolean enabled;

	/** The age after which the reading expires. */
	public long timeoutMillis = 10000;
	/** The timestamp at which the reading was initialized. */
	public final long startTime;
}
