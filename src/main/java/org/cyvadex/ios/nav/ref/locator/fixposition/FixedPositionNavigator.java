/*
 * A navigator for an entity whose position is looked up once in the registered PositionTable and
 * then held fixed. doInitialize requires the entity to exist in NavRegistry and a PositionTable to
 * be registered. It tags the found position with a named profile attribute set to 1.0 and starts a
 * PositionUpdater, which owns the listener list. Start and stop only toggle the updater's forced
 * updates. Methods that use engine directly need doInitialize to have run first.
 */
package org.cyvadex.ios.nav.ref.locator.fixposition;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.app.nav.NavRegistry;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.nav.tool.PositionTable;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.RefCountedStartable;

public final class FixedPositionNavigator extends RefCountedStartable implements PositionEstimator
{
	/**
	 * Created lazily by getInstance; getInstanceFor always builds a new one.
	 */
	public static FixedPositionNavigator instance;
	public static final Logger log;
	/**
	 * Fallback returned by getPosition while no position was found.
	 */
	public final Position3D defaultPosition;
	/**
	 * The pooled handle that identifies this navigator. The default constructor takes it from the
	 * component id; the other constructor takes it from the role id and also uses that id's text
	 * as the handle's name.
	 */
	public final TypedRecord store;
	public Position3D position;
	public PositionUpdater engine;
	public Profile positioner;

	public static final String[] strings;

	static {
		// Fills slots 0, 1 and 2 in order while nix steps from -1 to 0 to 1, passing each string
		// through a five-key XOR cycle. Slot 2 and slot 1 frame the error message, and slot 0 is
		// the attribute name.
		int nix, tzo; String tmp = "";
		String[] pones = { "", "", "" };
		for (nix = -1, tzo = 0; ; ) {
			char[] chars = tmp.toCharArray();
			int i1 = chars.length;
			for (int i = 0; i1 > i; ++i) {
				char c1 = chars[i];
				switch (i % 5) {
					case 0:
						c1 ^= '{';
						break;
					case 1:
						c1 ^= '<';
						break;
					case 2:
						c1 ^= 100;
						break;
					case 3:
						c1 ^= 34;
						break;
					default:
						c1 ^= 8;
				}
				chars[i] = c1;
			}
			tmp = new String(chars).intern();
			if (nix != 0) {
				if (nix != 1) {
					pones[tzo] = tmp;
					tmp = "";
					nix = 0;
					tzo = 1;
					continue;
				}
				pones[tzo] = tmp;
				break;
			}
			pones[tzo] = tmp;
			tmp = "";
			nix = 1;
			tzo = 2;
		}
		strings = pones;
		log = Logger.getLogger(FixedPositionNavigator.class);
	}

	public FixedPositionNavigator() { defaultPosition = new Position3D(Site.getOrigin()); store = HandlePool.getHandle(getComponentId()); }
	public FixedPositionNavigator(long roleId) {
		defaultPosition = new Position3D(Site.getOrigin());
		store = HandlePool.getHandle(roleId);
		store.setName(String.valueOf(roleId));
	}

	public static FixedPositionNavigator getInstance() {
		if (instance == null) { instance = new FixedPositionNavigator(); }
		return instance;
	}
	public static FixedPositionNavigator getInstanceFor(long roleId) { return new FixedPositionNavigator(roleId); }

	@Override public TypedRecord getKey() { return store; }
	@Override public Position3D getPosition() { return position != null ? position : defaultPosition; }
	@Override public Position3D getPosition2() { return getPosition(); }
	/**
	 * A supplied position wins; null falls back to the found position or to the default.
	 */
	@Override public Position3D updateWith(Position3D pos) { return pos != null ? pos : getPosition(); }
	@Override public Position3D averageOf(Object[] arr) { return getPosition(); }
	@Override public void setFixes(List<FixListener> listener) { engine.reconfigure(store, position, ModelGlobals.LocationRing.getReferencePosition(), listener); }
	@Override public void register(FixListener listener) { engine.removeListener(listener); }
	@Override public boolean accepts(FixListener listener) { return engine.addListener(listener); }
	@Override public List<FixListener> getFixes() { return engine.getListeners(); }
	@Override public void reset() {
		// The counter is read before the rebuild. If it is non-zero, the shared
		// AbstractService.instanceCount is incremented at the end.
		int restarts = LastPositionNavigator.restartCount;
		tryStart();
		// The new updater keeps the old listener list and position. Forced updates resume only if
		// this service is started.
		engine = new PositionUpdater(this, store, position, ModelGlobals.LocationRing.getReferencePosition(), engine.getListeners());
		if (isStarted()) { engine.setForceUpdate(true); }
		engine.startUpdates();
		engine.setPosition(position);
		if (restarts != 0) { ++AbstractService.instanceCount; }
	}

	@Override public void tryStart() { if (engine != null) { engine.stopUpdates(); } }
	@Override public boolean doInitialize() {
		// When no entity is registered under this handle's id, nothing is created and engine stays
		// null.
		if (NavRegistry.getEntity(store.getId()) == null) {
			log.error(strings[2] + store.getId() + strings[1]);
			return false;
		}
		PositionTable reg = (PositionTable) RegistryHub.find(PositionTable.class);
		if (reg == null) { return false; }
		positioner = AttributeRegistry.instance.attributeByName(strings[0]);
		position = reg.getPosition(store.getId());
		// A missing position is allowed: the updater starts with null, and getPosition answers
		// with defaultPosition.
		if (position != null) {
			position.attributes = new AttributeStore(position);
			position.attributes.setValue(positioner, 1.0F);
		}
		// Starts with an empty listener list; listeners are added through the updater later.
		engine = new PositionUpdater(this, store, position, ModelGlobals.LocationRing.getReferencePosition(), new ArrayList<>());
		engine.startUpdates();
		return true;
	}
	@Override public void doShutdown() { if (engine != null) { engine.stopUpdates(); } }
	@Override public void stop2() {  }
	@Override public boolean doStart() { if (engine != null) { engine.setForceUpdate(true); } return true; }
	@Override public void doStop() { if (engine != null) { engine.setForceUpdate(false); } }
}
