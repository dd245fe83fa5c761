/*
 * A navigator that resumes from the position saved at the previous shutdown. The constructor reads
 * a saved position string from configuration and falls back to the site origin. doShutdown writes
 * the NavigatorUnit's current position back under the same key. getPosition hands out the saved
 * position once and the default after that, while updateWith prefers an explicit position, then
 * the saved one, then the unit's live position. doInitialize always creates the PositionUpdater
 * that carries the listeners, but starts it only when no NavigatorUnit is registered.
 */
package org.cyvadex.ios.nav.ref.locator.fixposition;

import java.util.ArrayList;
import java.util.List;

import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.ref.locator.NavigatorUnit;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;

public final class LastPositionNavigator extends RefCountedStartable implements PositionProvider, PositionEstimator
{
	public static LastPositionNavigator instance;
	/**
	 * Shared counter set by reset only while AbstractService.instanceCount is non-zero. Once it is
	 * non-zero, new instances ignore the saved position and FixedPositionNavigator.reset
	 * increments instanceCount.
	 */
	public static int restartCount;
	/**
	 * savedPosition is handed out once and then becomes null. currentPosition holds the last
	 * position given to the updater or taken from the unit.
	 */
	public Position3D savedPosition, currentPosition;
	public final Position3D defaultPosition;
	public TypedRecord store;
	public NavigatorUnit unit;
	public PositionUpdater engine;

	public static final String[] strings;

	public LastPositionNavigator() {
		ConfigStore cfg = ConfigManager.store;
		defaultPosition = new Position3D(Site.getOrigin());
		store = HandlePool.getHandle(getComponentId());
		// The registered listener's check sets the store handle's name to the checked value.
		cfg.putChecked(strings[2], strings[3], new NavigatorConfigListener(this));
		String tmp = cfg.getProperty(strings[0]);
		if (tmp != null) {
			savedPosition = parsePosition(tmp);
			savedPosition.fresh = false;
			// After any counted restart the restored value is dropped in favour of the site
			// origin.
			if (restartCount != 0) { savedPosition = defaultPosition; }
		} else { savedPosition = defaultPosition; }
		currentPosition = savedPosition;
		// Marked not fresh in both branches, including when it is defaultPosition itself.
		currentPosition.fresh = false;
	}

	public static TypedRecord getStore(LastPositionNavigator navigator) { return navigator.store; }
	
	private Position3D parsePosition(String str) {
		// Only strings that start with the expected prefix reach Position3D.parse; any other
		// string gives null.
		if (!str.startsWith(strings[1])) { return null; }
		return Position3D.parse(str);
	}

	public static LastPositionNavigator getNavigator() {
		if (instance == null) { instance = new LastPositionNavigator(); }
		return instance;
	}

	@Override public TypedRecord getKey() { return store; }
	@Override public Position3D getPosition2() { return currentPosition; }
	@Override public Position3D getPosition() {
		// The first call returns the restored position and clears it; every later call returns
		// defaultPosition.
		if (savedPosition != null) { Position3D tmp = savedPosition; savedPosition = null; return tmp; }
		return defaultPosition;
	}
	@Override public Position3D updateWith(Position3D pos) {
		if (pos == null) {
			// With no position given, a saved position still present is used first. Otherwise the
			// unit's live position is taken and remembered, and null is returned when there is no
			// unit.
			if (savedPosition == null) {
				if (unit == null) { return null; }
				currentPosition = unit.getPosition2();
				return currentPosition;
			}
			pos = getPosition();
		}
		return pos;
	}
	@Override public Position3D averageOf(Object[] arr) { return getPosition(); }
	@Override public void setFixes(List<FixListener> listener) { engine.reconfigure(store, savedPosition, ModelGlobals.LocationRing.getReferencePosition(), listener); }
	@Override public void register(FixListener listener) { engine.removeListener(listener); }
	@Override public boolean accepts(FixListener listener) { return engine.addListener(listener); }
	@Override public List<FixListener> getFixes() { return engine.getListeners(); }
	@Override public void reset() {
		int restarts = restartCount;
		tryStart();
		// Same rebuild as FixedPositionNavigator.reset, keeping the listeners and currentPosition.
		engine = new PositionUpdater(this, store, currentPosition, ModelGlobals.LocationRing.getReferencePosition(), engine.getListeners());
		if (isStarted()) { engine.setForceUpdate(true); }
		engine.startUpdates();
		engine.setPosition(currentPosition);
		// restartCount becomes one more than its value before the rebuild, but only while
		// instanceCount is non-zero.
		if (AbstractService.instanceCount != 0) { restartCount = restarts + 1; }
	}

	@Override public void tryStart() { if (engine != null) { engine.stopUpdates(); } }
	@Override public boolean doInitialize() {
		unit = (NavigatorUnit) RegistryHub.find(NavigatorUnit.class);
		engine = new PositionUpdater(this, store, currentPosition, ModelGlobals.LocationRing.getReferencePosition(), new ArrayList<>());
		// With a NavigatorUnit present, the updater exists but is not started, and updateWith
		// reads positions from the unit.
		if (unit == null) { engine.startUpdates(); }
		return true;
	}
	@Override public void doShutdown() {
		if (unit != null) {
			Position3D tmp = unit.getPosition2();
			// A position that carries a reference is replaced by a new Position3D built from it
			// before it is written as text.
			if (tmp != null && tmp.reference != null) { tmp = new Position3D(tmp); }
			// Stored under the key the constructor reads, so the next start restores this
			// position.
			if (tmp != null) { ConfigManager.store.putTyped(strings[0], tmp.toString(), KeyType.kindC); }
		}
		if (engine != null) { engine.stopUpdates(); }
	}
	@Override public void stop2() {  }
	@Override public boolean doStart() { if (engine != null) { engine.setForceUpdate(true); } return true; }
	@Override public void doStop() { if (engine != null) { engine.setForceUpdate(false); } }

	static {
		// Fills slots 0 to 3 in order while inf steps -1, 0, 1, 2, passing each string through a
		// five-key XOR cycle.
		int inf, tuo; String tmp = "";
		String[] mgb = { "", "", "", "" };
		for (inf = -1, tuo = 0; ; ) {
			char[] chars = tmp.toCharArray();
			int i1 = chars.length;
			for (int i = 0; i1 > i; ++i) {
				char c1 = chars[i];
				switch (i % 5) {
					case 0:
						c1 ^= '~';
						break;
					case 1:
						c1 ^= 59;
						break;
					case 2:
						c1 ^= 44;
						break;
					case 3:
						c1 ^= 81;
						break;
					default:
						c1 ^= 56;
				}
				chars[i] = c1;
			}
			tmp = new String(chars).intern();
			switch (inf) {
				case 0:
					mgb[tuo] = tmp;
					tmp = "";
					inf = 1;
					tuo = 2;
					continue;
				case 1:
					mgb[tuo] = tmp;
					tmp = "";
					inf = 2;
					tuo = 3;
					continue;
				case 2:
					mgb[tuo] = tmp;
					break;
				default:
					mgb[tuo] = tmp;
					tmp = "";
					inf = 0;
					tuo = 1;
					continue;
			}
			break;
		}
		strings = mgb;
	}
}
