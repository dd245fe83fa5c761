/*
 * Keeps a small ring buffer of reference points for locators and wires them to configuration.
 * Construction registers listeners for the metric, buffer size and scale settings and reads two
 * boolean flags. addPoint then fills slots in turn and wraps to the start, while readIndex marks
 * the slot written last for getNearest. The list form of locate converts its argument to an array
 * and delegates to the array overload left to subclasses.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Translates sensor data to locations.</br></br>Each instance has an internal ring buffer and new calls
 * to {@link #addPoint(ReferencePoint)} cause old records be overwritten. Furthermore, a repetitive call
 * with the record added last won't affect buffer.
 */
public abstract class AbstractRefLocator implements LocatorHandler, RangeLocator {
	public static int instanceCounter;
	public static final String[] messages;
	public static final Logger log;
	public boolean running;
	public CandidateSelector config;
	public int writeIndex;
	public int readIndex;
	public boolean useCache;
	public boolean useDebug;
	/**
	 * Ring buffer of ten slots by default; writeIndex is the next slot to fill and readIndex the
	 * one filled last.
	 */
	public ReferencePoint[] points = new ReferencePoint[10];
	public float scale = 1;

	public AbstractRefLocator() {
		int count = instanceCounter;
		ConfigManager.store.putChecked(messages[6], messages[5], new MetricConfListener(this));
		loadConfig();
		if (count != 0) AbstractService.counter++;
	}

	private void loadConfig() {
		ConfigManager.store.putChecked(messages[3], Integer.toString(10), new SizeConfListener(this));
		ConfigManager.store.putChecked(messages[4], messages[2], new ScaleSetting(this));
		useCache = Boolean.parseBoolean(ConfigManager.store.getOrDefault(messages[1], Keys.FALSE_TEXT));
		useDebug = Boolean.parseBoolean(ConfigManager.store.getOrDefault(messages[0], Keys.FALSE_TEXT));
	}
	public static void setPoints(AbstractRefLocator locator, ReferencePoint[] points) {
		locator.points = points;
	}
	public static Logger getLog() {
		return log;
	}
	@Override
	public final Position3D locate(MeasurementPack step, List<ReferencePoint> candidates) {
		return this.locate(step, candidates.toArray(new ReferencePoint[candidates.size()]));
	}
	/**
	 * Adds a candidate to internal cache queue.
	 */
	public final void addPoint(ReferencePoint point) {
		// An empty buffer returns early, which also keeps the modulo below from dividing by zero.
		if (point == null || points.length == 0) return;
		ReferencePoint existing = points[readIndex];
		// Only the point added last is compared by Id, so a duplicate further back in the buffer
		// is stored again.
		if (existing != null && existing.Id == point.Id) return;
		readIndex = writeIndex;
		points[writeIndex++] = point;
		// Wraps the write slot: with ten slots, a write at 9 sets readIndex to 9 and writeIndex to
		// 0, so the next point overwrites the oldest.
		writeIndex %= points.length;
	}
	@Override
	public final void setActive(boolean active) {
		running = active;
	}
	/**
	 * Returns current candidate buffer, or <code>null</code> if it holds no point.
	 */
	@Override
	public final ReferencePoint[] getReferencePoints() {
		int count = instanceCounter;
		ReferencePoint[] arr = points;
		int size = arr.length;
		int i = 0;
		if (count != 0 || i < size) {
			do {
				// Returns the live array, not a copy, once any slot is non-null.
				if (arr[i] != null) return points;
			} while (++i < size);
		}
		return null;
	}
	@Override
	public final ReferencePoint getNearest() {
		return points[readIndex];
	}
	@Override
	public final void reset() {
		ReferencePoint[] arr = points;
		// Keeps the old buffer's capacity, or ten if there was none; after this getNearest returns
		// null until a point is added.
		points = new ReferencePoint[arr != null ? arr.length : 10];
		readIndex = 0;
		running = false;
	}
	static {
		// Fills the array later stored as messages in index order 0 to 6, each pass transforming
		// the text char by char with a key picked by position modulo 5.
		String[] decoded = new String[7];
		String encoded = "";
		int state = -1;
		int index = 0;
		while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char c = chars[pos];
				int mod = pos % 5;
				chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 60 : 37 : 16 : 12 : 76));
			}
			String value = new String(chars).intern();
			switch (state) {
			case 0:
				decoded[index] = value;
				encoded = "";
				state = 1;
				index = 2;
				continue;
			case 1:
				decoded[index] = value;
				encoded = "";
				state = 2;
				index = 3;
				continue;
			case 2:
				decoded[index] = value;
				encoded = "";
				state = 3;
				index = 4;
				continue;
			case 3:
				decoded[index] = value;
				encoded = "";
				state = 4;
				index = 5;
				continue;
			case 4:
				decoded[index] = value;
				index = 6;
				encoded = "";
				state = 5;
				continue;
			case 5:
				decoded[index] = value;
				break;
			default:
				decoded[index] = value;
				encoded = "";
				state = 0;
				index = 1;
				continue;
			}
			break;
		}
		messages = decoded;
		log = Logger.getLogger(AbstractRefLocator.class);
	}
}
