/*
 * Tracks a position from successive measurement packs once a reference point arrives.
 * onReferencePoint runs a loop that, on each pass, fetches a pack, picks candidate reference
 * points near the last estimate, asks the algorithm to locate, then feeds the fix through
 * positionTracker and publishes the tracker's position to the navigator. Private helpers return
 * small codes (-1, 0, 1) that the loop switches on to stop, wait or go on. State shared across
 * passes sits in fields: updateCount and retries count consecutive misses, and lastPosition and
 * fallbackPoint hold the latest estimate. Limits and timings are registered as settings in
 * isReady.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.common.startup.AbstractService;

public class TrackingLocator extends AbstractLocator implements
		ReferenceListener {
	public static final String[] strings;
	/**
	 * Consecutive passes with no measurement pack; any non-null pack and resetEstimate set it back
	 * to 0.
	 */
	public int updateCount;
	/**
	 * Consecutive failed locate attempts; while positive it widens the candidate search, and the
	 * next success gets extra tracker updates.
	 */
	public int retries;
	/**
	 * Pacing of the loop, passed with each pass's start time to sleepRemaining.
	 */
	public long interval;
	/**
	 * Largest gap in milliseconds allowed since the last live pass before tracking stops.
	 */
	public long window;
	/**
	 * Distance above which two estimates count as a jump, both in resetEstimate and in
	 * refineEstimate.
	 */
	public float threshold;
	public int maxRetries;
	public int maxUpdates;
	/**
	 * Base for the two time tests in collectCandidates.
	 */
	public long timeoutMillis;
	public static final Logger log;

	@Override
	public void onReferenceSet(Fingerprint referenceStore, boolean isDb) {
		LocatorAlgorithm algorithm = this.algorithm;
		if (algorithm != null) {
			algorithm.reset();
			this.algorithm.setActive(true);
			if (isDb) {
				positionTracker.reset();
			}
		}
	}

	@Override
	public synchronized void onReferencePoint(ReferencePoint referencePoint) {
		boolean calcOffset = false;
		final List<ReferencePoint> pointList = new ArrayList<ReferencePoint>();
		Position3D previousPosition = null;
		long lastRealTime = System.currentTimeMillis();
		long lastMwTime = 0;
		long lastOffsetTime = lastRealTime;
		this.lastPosition = null;
		this.resetEstimate(referencePoint, pointList);
		
		// resetEstimate leaves referenceStore null when the context has no space, and with nothing
		// to match against no loop runs.
		if (this.referenceStore == null) {
			return;
		}
		
		running: while (this.isNavigatorIdle()) {
			long currentTime = System.currentTimeMillis();
			// Example: with window 3000, lastRealTime 1000 and currentTime 4500 the gap is 3500
			// ms, so the published position is cleared and tracking ends.
			if (!this.isWithinWindow(currentTime, lastRealTime)) {
				this.navigator.storePosition(null);
				return;
			}

			MeasurementPack wifiPack = this.deviceSource.copyReferencePack();
			// -1 means too many empty passes, so tracking stops; 0 means no pack yet but still
			// within the limit, so the pass counts as live and the loop waits.
			int successMode = this.updateIdleCount(wifiPack);
			switch (successMode) {
				case -1:
					this.sleepRemaining(currentTime, interval);
					return;
				case 0:
					lastRealTime = currentTime;
					this.sleepRemaining(currentTime, interval);
					continue running;
			}

			// A result of 0 marks a widened search; that pass's estimate and time are kept so
			// refineEstimate can compare against it and collectCandidates can time the next
			// widening.
			int collectState = this.collectCandidates(pointList, currentTime,
							lastOffsetTime, lastMwTime);
			switch (collectState) {
				case -1:
					this.sleepRemaining(currentTime, interval);
					return;
				case 0:
					calcOffset = true;
					previousPosition = this.lastPosition;
					lastMwTime = currentTime;
				default:
					break;
			}

			// Try to locate, set LPS candidates
			int processState = this.processPack(wifiPack, pointList);
			// -1 and 0 both clear the published position; 0 keeps tracking with the failure
			// counted, while -1 ends it.
			switch (processState) {
				case -1:
					navigator.storePosition(null);
					this.sleepRemaining(currentTime, interval);
					return;
				case 0:
					this.navigator.storePosition(null);
					this.sleepRemaining(currentTime, interval);
					lastRealTime = currentTime;
					continue running;
			}

			// -1 records a jump time, which keeps later searches widened for half the timeout; -1
			// and 0 both end the pending comparison, while 1 leaves calcOffset as it is.
			final int integrateState = this.refineEstimate(currentTime, previousPosition, calcOffset);
			switch (integrateState) {
				case -1:
					calcOffset = false;
					lastOffsetTime = currentTime;
					break;
				case 0:
					calcOffset = false;
					break;
				default:
					break;
			}

			// lastRealTime moves on only after a full pass, and the next window check uses it.
			this.sleepRemaining(currentTime, interval);
			lastRealTime = currentTime;
		}
	}

	/**
	 * When usePos is set, compares the estimate from the last widened pass with the new fix.
	 * Beyond threshold the fix is pushed retryCount/4 extra times into the tracker (retryCount 10
	 * gives 2) and the result is -1; within threshold it is 0; with no comparison it is 1. The fix
	 * then always gets one more update, and the tracker's output replaces lastPosition.
	 */
	private int refineEstimate(long now, Position3D lastPos, boolean usePos) {
		int result;
		if (usePos && lastPos != null) {
			if (locatorContext.distance(lastPos, this.lastPosition) > threshold) {
				for (int i = 0; i < retryCount / 4; i++) {
					positionTracker.update(this.lastPosition);
				}

				result = -1;
			} else {
				result = 0;
			}
		} else {
			result = 1;
		}

		positionTracker.update(this.lastPosition);

		this.lastPosition = positionTracker.getPosition();
		// Only a non-null tracker output is timestamped and published, together with the
		// algorithm's nearest point.
		if (this.lastPosition != null) {
			this.lastPosition.timestamp = now;
			this.navigator.setReferencePoint(this.fallbackPoint);
			this.navigator.storePosition(this.lastPosition);
		}

		return result;
	}

	/**
	 * Refills pointList from getCandidates around lastPosition. Returns 0 after a widened
	 * K-nearest search (k is scale cast to int, with plain nearest used if K-nearest gives null),
	 * 1 after a plain nearest search, and -1 for a null list or no results. With no lastPosition
	 * no search runs, so the result is -1.
	 */
	private int collectCandidates(List<ReferencePoint> pointList, long currentTime,
			long lastOffsetTime, long lastMwTime) {
		if (pointList == null) {
			return -1;
		}
		
		List<ReferencePoint> searchResults = null;
		
		ReferencePoint[] points = this.getCandidates();
		pointList.clear();
		
		if (this.lastPosition != null) {
			// Any failed locate still pending widens the search at once.
			if (retries > 0) {
				searchResults = this.locatorContext.findNearestK(
						this.lastPosition, points, (int) scale);
				if (searchResults == null) {
					searchResults = this.locatorContext.findNearest(
							this.lastPosition, points);
				}
				pointList.addAll(searchResults);
				return 0;
			}
			
			// With a 10000 ms timeout: a jump 3000 ms ago (under 5000) or a last widened search
			// 12000 ms ago (over 10000) widens this pass as well.
			if (currentTime - lastOffsetTime < timeoutMillis / 2
					|| currentTime - lastMwTime > timeoutMillis) {
				searchResults = this.locatorContext.findNearestK(
						this.lastPosition, points, (int) scale);
				if (searchResults == null) {
					searchResults = this.locatorContext.findNearest(
							this.lastPosition, points);
				}
				pointList.addAll(searchResults);
				return 0;
			}

			searchResults = this.locatorContext.findNearest(this.lastPosition,
					points);
		}

		if (searchResults == null || searchResults.size() == 0) {
			log.error(TrackingLocator.strings[2]);
			return -1;
		}

		pointList.addAll(searchResults);
		
		return 1;
	}

	/**
	 * Counts passes without a pack. Example with maxUpdates 2: three null packs in a row return 0
	 * with counts 1, 2 and 3; the fourth finds 3 > 2 and returns -1.
	 */
	private int updateIdleCount(final MeasurementPack pack) {
		if (pack == null) {
			if (this.updateCount > maxUpdates) {
				if (log.isInfoEnabled()) {
					log.info(TrackingLocator.strings[22]);
				}
				return -1;
			}

			++this.updateCount;
			if (log.isInfoEnabled()) {
				log.info(TrackingLocator.strings[21]
						+ this.updateCount);
			}
			return 0;
		}

		this.updateCount = 0;
		return 1;
	}

	/**
	 * Both fields are cleared first, so a failed locate leaves no old fix or nearest point behind.
	 * A failure returns 0 and counts a retry, or -1 once retries already exceeds maxRetries; with
	 * maxRetries 1 the third failure in a row ends tracking. A success after failures feeds the
	 * fix retryCount/4 times to the tracker and sets retries back to 0.
	 */
	private int processPack(MeasurementPack pack, List<ReferencePoint> pointList) {
		this.lastPosition = null;
		this.fallbackPoint = null;

		this.lastPosition = this.algorithm.locate(pack, pointList);
		this.fallbackPoint = this.algorithm.getNearest();
		
		if (this.lastPosition == null) {
			if (retries > maxRetries) {
				TrackingLocator.log.info(TrackingLocator.strings[1]);
				return -1;
			}

			++retries;
			if (TrackingLocator.log.isInfoEnabled()) {
				TrackingLocator.log.info(TrackingLocator.strings[0]
						+ retries);
			}

			return 0;
		} else {
			if (retries > 0) {
				for (int i = 0; i < retryCount / 4; i++) {
					positionTracker.update(this.lastPosition);
				}
			}
			retries = 0;

			return 1;
		}
	}

	/**
	 * Zeroes both miss counters and loads referenceStore from the context, stopping early if it is
	 * null. The tracker is reset unless a previous position and the new point are both known and
	 * no farther apart than threshold. A null point fills pointList with every reference point in
	 * the store, and the point becomes both fallbackPoint and the starting lastPosition.
	 */
	private void resetEstimate(ReferencePoint referencePoint, final List<ReferencePoint> pointList) {
		updateCount = 0;
		retries = 0;
		this.referenceStore = this.locatorContext.getSpace();
		
		if (this.referenceStore == null) {
			return;
		}
		
		if (this.lastPosition != null && referencePoint != null) {
			if (this.locatorContext.distance(this.lastPosition,
					referencePoint) > threshold) {
				positionTracker.reset();
				if (AbstractLocator.debugFlag != 0) {
					positionTracker.reset();
				}
			}
		} else {
			positionTracker.reset();
		}

		if (referencePoint == null) {
			pointList.clear();
			pointList.addAll(this.referenceStore.getReferencePoints());
		}
		this.fallbackPoint = referencePoint;
		this.lastPosition = this.fallbackPoint;
	}

	private boolean isNavigatorIdle() {
		// Short-circuit evaluation means tryShutdown is called only while the navigator is not
		// running.
		return !this.navigator.isRunning() && !this.navigator.tryShutdown();
	}

	private boolean isWithinWindow(long currentTime, long lastRealTime) {
		// The gap must be strictly larger than window; a gap equal to it still passes.
		if (currentTime - lastRealTime > window) {
			if (TrackingLocator.log.isInfoEnabled()) {
				TrackingLocator.log.info(TrackingLocator.strings[20]);
			}

			return false;
		}
		return true;
	}

	@Override
	public boolean isReady() {
		applyListeners();
		registerSetting(
				new String[] { TrackingLocator.strings[19], LocatorDefaults.defaultZero },
				new UpdateLimitOption(this));
		registerSetting(
				new String[] { TrackingLocator.strings[18], LocatorDefaults.defaultZero },
				new RetryLimitOption(this));
		registerSetting(
				new String[] { TrackingLocator.strings[16], TrackingLocator.strings[12] },
				new TimeoutOption(this));
		registerSetting(
				new String[] { TrackingLocator.strings[10], "" },
				new FloatFieldSetter(this));
		registerSetting(
				new String[] { TrackingLocator.strings[14], TrackingLocator.strings[15] },
				new PeriodConfListener(this));
		registerSetting(
				new String[] { TrackingLocator.strings[6], TrackingLocator.strings[11] },
				new DelayConfListener(this));
		registerSetting(
				new String[] { TrackingLocator.strings[13], TrackingLocator.strings[7] },
				new LocatorConfigurator(this, true));
		registerSetting(
				new String[] { TrackingLocator.strings[4], TrackingLocator.strings[8] },
				new LocatorConfigHandler(this));
		registerSetting(
				new String[] { TrackingLocator.strings[9], TrackingLocator.strings[3] },
				new MinPgsConfigHandler(this));
		registerSetting(
				new String[] { TrackingLocator.strings[17], TrackingLocator.strings[5] },
				new TrackingThresholdSetting(this));
		final boolean readable = super.isReady();
		if (AbstractLocator.debugFlag != 0) {
			AbstractService.instanceCount++;
		}
		return readable;
	}

	/**
	 * These static accessors take the instance explicitly; the setters assign without any checks,
	 * and the loop reads the fields again on each pass.
	 */
	public static long getTimeoutMillis(final TrackingLocator rpBasedLocator) {
		return rpBasedLocator.timeoutMillis;
	}

	public static void setTimeoutMillis(final TrackingLocator rpBasedLocator,
			long timeoutMillis) {
		rpBasedLocator.timeoutMillis = timeoutMillis;
	}

	public static void setMaxRetries(final TrackingLocator rpBasedLocator,
			int maxRetries) {
		rpBasedLocator.maxRetries = maxRetries;
	}

	public static void setMaxUpdates(final TrackingLocator rpBasedLocator,
			int maxUpdates) {
		rpBasedLocator.maxUpdates = maxUpdates;
	}

	public static void setWindow(final TrackingLocator rpBasedLocator,
			long window) {
		rpBasedLocator.window = window;
	}

	public static void setThreshold(final TrackingLocator rpBasedLocator,
			float threshold) {
		rpBasedLocator.threshold = threshold;
	}

	public static long getInterval(final TrackingLocator rpBasedLocator) {
		return rpBasedLocator.interval;
	}

	public static void setInterval(final TrackingLocator rpBasedLocator,
			long interval) {
		rpBasedLocator.interval = interval;
	}

	public TrackingLocator(final DivReferencePointNavigator referencePointNavigator,
			final PointLocator positionTracker,
			final WifiPositioner measurementLoader) {
		super(referencePointNavigator, positionTracker, measurementLoader);
		// The other limits are not set here; they change only through settings or the static
		// setters.
		this.timeoutMillis = 10000L;
	}

	// Decodes the string table.
	static {
		final String[] z2 = new String[23];
		String s = "";
		int n = -1;
		final String[] array = z2;
		int n2 = 0;
		String s5;
		while (true) {
			final char[] charArray = s.toCharArray();
			final int length = charArray.length;
			for (int i = 0; length > i; ++i) {
				final char c = charArray[i];
				char c2 = '\0';
				switch (i % 5) {
				case 0: {
					c2 = '|';
					break;
				}
				case 1: {
					c2 = '*';
					break;
				}
				case 2: {
					c2 = 'I';
					break;
				}
				case 3: {
					c2 = ')';
					break;
				}
				default: {
					c2 = '=';
					break;
				}
				}
				charArray[i] = (char) (c ^ c2);
			}
			s5 = new String(charArray).intern();
			switch (n) {
			default: {
				array[n2] = s5;
				s = "";
				n = 0;
				n2 = 1;
				continue;
			}
			case 0: {
				array[n2] = s5;
				s = "";
				n = 1;
				n2 = 2;
				continue;
			}
			case 1: {
				array[n2] = s5;
				s = "";
				n = 2;
				n2 = 3;
				continue;
			}
			case 2: {
				array[n2] = s5;
				s = "";
				n = 3;
				n2 = 4;
				continue;
			}
			case 3: {
				array[n2] = s5;
				s = "";
				n = 4;
				n2 = 5;
				continue;
			}
			case 4: {
				array[n2] = s5;
				s = "";
				n = 5;
				n2 = 6;
				continue;
			}
			case 5: {
				array[n2] = s5;
				s = "";
				n = 6;
				n2 = 7;
				continue;
			}
			case 6: {
				array[n2] = s5;
				s = "";
				n = 7;
				n2 = 8;
				continue;
			}
			case 7: {
				array[n2] = s5;
				s = "";
				n = 8;
				n2 = 9;
				continue;
			}
			case 8: {
				array[n2] = s5;
				s = "";
				n = 9;
				n2 = 10;
				continue;
			}
			case 9: {
				array[n2] = s5;
				s = "";
				n = 10;
				n2 = 11;
				continue;
			}
			case 10: {
				array[n2] = s5;
				s = "";
				n = 11;
				n2 = 12;
				continue;
			}
			case 11: {
				array[n2] = s5;
				s = "";
				n = 12;
				n2 = 13;
				continue;
			}
			case 12: {
				array[n2] = s5;
				s = "";
				n = 13;
				n2 = 14;
				continue;
			}
			case 13: {
				array[n2] = s5;
				s = "";
				n = 14;
				n2 = 15;
				continue;
			}
			case 14: {
				array[n2] = s5;
				s = "";
				n = 15;
				n2 = 16;
				continue;
			}
			case 15: {
				array[n2] = s5;
				s = "";
				n = 16;
				n2 = 17;
				continue;
			}
			case 16: {
				array[n2] = s5;
				s = "";
				n = 17;
				n2 = 18;
				continue;
			}
			case 17: {
				array[n2] = s5;
				s = "";
				n = 18;
				n2 = 19;
				continue;
			}
			case 18: {
				array[n2] = s5;
				s = "";
				n = 19;
				n2 = 20;
				continue;
			}
			case 19: {
				array[n2] = s5;
				s = "";
				n = 20;
				n2 = 21;
				continue;
			}
			case 20: {
				array[n2] = s5;
				s = "";
				n = 21;
				n2 = 22;
				continue;
			}
			case 21: {
				array[n2] = s5;
				// log is assigned in the same step that publishes strings, so both are set once
				// class initialization ends.
				strings = array;
				log = Logger.getLogger(TrackingLocator.class);
				break;
			}
			}
			break;
		}
	}
}
