/*
 * Holds one timestamped change between two float readings, working out the signed and absolute
 * change once in the constructor; instances sort by how large the change is, whatever its sign.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

public final class ReadingDelta implements Comparable<ReadingDelta> {
	public long timestamp;
	public float startValue;
	public float endValue;
	public float delta;
	public float absDelta;

	public ReadingDelta(final long timestamp, final float startValue,
			final float endValue) {
		this.timestamp = timestamp;
		this.startValue = startValue;
		this.endValue = endValue;

		this.delta = endValue - startValue;
		this.absDelta = Math.abs(this.delta);
	}

	@Override
	public int compareTo(ReadingDelta o) {
		// Signum keeps the result at -1, 0 or 1, so a small gap still counts: 2.5 against 2.1
		// gives 0.4, which a plain int cast would turn into 0, while signum gives 1.
		return (int) Math.signum(absDelta - o.absDelta);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float getStartValue() {
		return startValue;
	}

	public float getEndValue() {
		return endValue;
	}

	public float getDelta() {
		return delta;
	}

	public float getAbsDelta() {
		return absDelta;
	}

	/**
	 * Only the three stored readings are checked; delta and absDelta follow from them.
	 */
	public boolean isEmpty() {
		return timestamp == 0L && startValue == 0.0f && endValue == 0.0f;
	}
}
