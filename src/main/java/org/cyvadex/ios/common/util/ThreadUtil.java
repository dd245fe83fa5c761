package org.cyvadex.ios.common.util;

/** Sleeping helpers for the worker threads. */
public final class ThreadUtil {

	/**
	 * Sleeps for the given time.
	 * @return <tt>false</tt> if the thread was interrupted
	 */
	public static boolean sleep(final long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Sleeps for what is left of an interval.
	 * @param elapsed time already spent in the interval
	 * @param interval length of the interval
	 * @return <tt>false</tt> if the thread was interrupted
	 */
	public static boolean sleepRemaining(final long elapsed, final long interval) {
		return elapsed >= interval || sleep(interval - elapsed);
	}

	/** Same as {@link #sleepRemaining(long, long)}. */
	public static boolean sleepRemainder(final long elapsed, final long interval) {
		return sleepRemaining(elapsed, interval);
	}
}
