/*
 * A locator whose position never moves: it reports the location ring's reference position and the
 * site origin. Instances come either from a lazily created shared instance with id -1 or from
 * getInstanceFor with an explicit id; for id -1, initLocator reads the id from configuration.
 * doInitialize binds a pooled handle for that id, snapshots both positions and reads the update
 * interval, then delegates to LocatorBase. stop2 takes the snapshots again.
 */
package org.cyvadex.ios.nav.ref.locator.fixposition;

import java.util.List;

import org.apache.log4j.Logger;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.ref.locator.LocatorBase;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.conf.ConfigManager;

public final class FixedPositionLocator extends LocatorBase implements PositionProvider, PositionEstimator
{
	public static FixedPositionLocator instance;
	public static final Logger log;
	/**
	 * Filled by the static block. Slot 0 is the handle-name prefix, 1 and 6 are log messages, 3
	 * and 7 are configuration keys, 2 and 5 are their defaults, and 4 is the handle's name.
	 */
	public static final String[] strings;

	public FixedPositionLocator() { locatorId = -1; }

	public FixedPositionLocator(long id) { locatorId = id; }

	public static PositionProvider getInstance() {
		// Created on the first call and reused after that.
		if (instance == null) { instance = new FixedPositionLocator(); }
		return instance;
	}

	/**
	 * Each call builds a new locator; nothing is cached, unlike getInstance.
	 */
	public static PositionProvider getInstanceFor(long id) { return new FixedPositionLocator(id); }

	private boolean initLocator() {
		String tmp;
		long recID = locatorId;
		// An id of -1 means the id comes from configuration. A missing key falls back to the
		// default in strings[2], and a non-numeric value is logged and fails initialization.
		if (recID == -1) {
			try { tmp = ConfigManager.store.getOrDefault(strings[3], strings[2]); recID = Long.valueOf(tmp); }
			catch (NumberFormatException e) { log.error(strings[1]); return false; }
			// A configured value of -1 also counts as having no locator.
			if (recID == -1) { return false; }
		}
		tmp = strings[0];
		// The lookup key is the hash of the prefix plus the id, for example prefix+"42", so the
		// same id always gives the same key. Name, code and stored string all receive the same
		// fixed value.
		handle = HandlePool.getHandleOfKind((tmp + recID).hashCode(), Kind3.variantB);
		handle.setName(strings[4]);
		handle.setCode(strings[4]);
		handle.storeLong(recID);
		handle.storeString(strings[4]);
		return true;
	}

	@Override public List<FixListener> getFixes() { return getListeners(); }
	@Override public void setFixes(List<FixListener> fixes) { setListeners(fixes); }
	@Override public void refresh() {}
	@Override public void tryStart() { stopUpdates(); }
	@Override public boolean doInitialize() {
		if (!initLocator()) {
			log.error(strings[6]);
			return false;
		}
		position = new Position3D(ModelGlobals.LocationRing.getReferencePosition());
		sitePosition = new Position3D(Site.getOrigin());
		// A non-numeric interval throws NumberFormatException out of doInitialize instead of
		// returning false.
		updateInterval = Long.valueOf(ConfigManager.store.getOrDefault(strings[7], strings[5]));
		// Initialization succeeds only if LocatorBase's own initialization also succeeds.
		return super.doInitialize();
	}
	@Override public void reset() { restart(); }
	@Override public Position3D getCurrentPosition() { return position; }
	@Override public void stop2() { position = new Position3D(ModelGlobals.LocationRing.getReferencePosition()); sitePosition = new Position3D(Site.getOrigin()); }

	static {
		// Fills all eight slots in index order, passing each string through a five-key XOR cycle.
		// The state i1 steps from -1 up to 6 and chooses the next slot; state 6 writes slot 7 and
		// ends the loop.
		int i1, i2; String tmp = "";
		String[] strips = { "", "", "", "", "", "", "", "" };
		for (i1 = -1, i2 = 0; ; ) {
			char[] chars = tmp.toCharArray();
			int len = chars.length;
			for (int i = 0; len > i; ++i) {
				char c1 = chars[i];
				switch (i % 5) {
					case 0:
						c1 ^= 45;
						break;
					case 1:
						c1 ^= 104;
						break;
					case 2:
						c1 ^= 44;
						break;
					case 3:
						c1 ^= 105;
						break;
					default:
						c1 ^= 'g';
				}
				chars[i] = c1;
			}
			tmp = new String(chars).intern();
			switch (i1) {
				case 0:
					strips[i2] = tmp;
					tmp = "";
					i1 = 1;
					i2 = 2;
					continue;
				case 1:
					strips[i2] = tmp;
					tmp = "";
					i1 = 2;
					i2 = 3;
					continue;
				case 2:
					strips[i2] = tmp;
					tmp = "";
					i1 = 3;
					i2 = 4;
					continue;
				case 3:
					strips[i2] = tmp;
					tmp = "";
					i1 = 4;
					i2 = 5;
					continue;
				case 4:
					strips[i2] = tmp;
					tmp = "";
					i1 = 5;
					i2 = 6;
					continue;
				case 5:
					strips[i2] = tmp;
					i2 = 7;
					tmp = "";
					i1 = 6;
					continue;
				case 6:
					strips[i2] = tmp;
					break;
				default:
					strips[i2] = tmp;
					tmp = "";
					i1 = 0;
					i2 = 1;
					continue;
			}
			break;
		}
		strings = strips;
		// The logger is created after the string table, in the same initializer.
		log = Logger.getLogger(FixedPositionLocator.class);
	}
}
