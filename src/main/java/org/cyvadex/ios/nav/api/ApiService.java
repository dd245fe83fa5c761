package org.cyvadex.ios.nav.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.app.nav.ApiConverter;
import org.app.nav.InternalConverter;
import org.app.nav.NavigationEngine;
import org.app.nav.PositionListener;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.nav.api.info.LocatorInfo;
import org.cyvadex.ios.nav.api.model.Location;
import org.cyvadex.ios.nav.api.pos.Position3D;
import org.cyvadex.ios.nav.api.pos.PositionSourceInformation;
import org.cyvadex.ios.nav.api.pos.PositionWGS84;
import org.cyvadex.ios.nav.api.subscriber.LocationTracker;
import org.cyvadex.ios.nav.api.subscriber.Position3DTracker;
import org.cyvadex.ios.nav.api.subscriber.PositionWGS84Tracker;

/**
 * The library's {@link LocatorInfo}: positions, locations and conversions of the navigation service (NavigationEngine)
 * in the public API types, and the trackers told of each new position of the source they track (the current source
 * when they name none).
 */
public class ApiService extends ApplicationInfo implements LocatorInfo, PositionListener {

	public static final Logger log = Logger.getLogger(ApiService.class);

	public NavigationEngine engine;
	/** Trackers by the source they track. */
	public final Map<TypedRecord, List<Object>> trackers = new HashMap<TypedRecord, List<Object>>();
	public final Map<TypedRecord, org.cyvadex.ios.nav.model.location.Location> lastLocations =
			new HashMap<TypedRecord, org.cyvadex.ios.nav.model.location.Location>();

	public ApiService() {
		super(ApiService.class.getName(), "1");
	}

	@Override
	public boolean doInitialize() {
		engine = (NavigationEngine) RegistryHub.find(NavigationEngine.class);
		if (engine == null) {
			log.error(NavigationEngine.class.getName());
			return false;
		}
		return super.doInitialize();
	}

	@Override
	public void doShutdown() {
		synchronized (trackers) {
			for (TypedRecord source : trackers.keySet())
				engine.unassign(source, this);
			trackers.clear();
		}
		super.doShutdown();
	}

	private static TypedRecord internal(Identity id) {
		return InternalConverter.toInternalIdentity(id);
	}

	@Override
	public Identity getId() {
		return ApiConverter.toIdentity(engine.getCurrentId());
	}

	@Override
	public Identity getId(String id) {
		return ApiConverter.toIdentity(engine.lookupByName(id));
	}

	@Override
	public Position3D getPosition3D() {
		return ApiConverter.toPosition3D(engine.getPosition());
	}

	@Override
	public PositionWGS84 getPositionWGS84() {
		return ApiConverter.toPositionWGS84(engine.getWgs84Position());
	}

	@Override
	public Location getLocation() {
		return ApiConverter.toLocation(engine.getLocation());
	}

	@Override
	public Position3D getPosition3D(Identity id) {
		return ApiConverter.toPosition3D(engine.getPositionOf(internal(id)));
	}

	@Override
	public PositionWGS84 getPositionWGS84(Identity id) {
		return ApiConverter.toPositionWGS84(engine.getWgs84PositionOf(internal(id)));
	}

	@Override
	public Location getLocation(Identity id) {
		return ApiConverter.toLocation(engine.getLocationOf(internal(id)));
	}

	@Override
	public Location findLocation(PositionWGS84 forPosition) {
		return ApiConverter.toLocation(engine.toLocation(InternalConverter.toPositionWGS84Internal(forPosition)));
	}

	@Override
	public Location findLocation(Position3D forPosition) {
		return ApiConverter.toLocation(engine.getLocationAt(InternalConverter.toPosition3DInternal(forPosition)));
	}

	@Override
	public PositionWGS84 getSiteOrigin(Position3D forPosition) {
		return ApiConverter.toPositionWGS84(engine.toGeodetic(InternalConverter.toPosition3DInternal(forPosition)));
	}

	@Override
	public PositionSourceInformation getPositionSourceInformation(Position3D forPosition) {
		return ApiConverter.toPositionSourceInformation(engine.toProjection(InternalConverter.toPosition3DInternal(forPosition)));
	}

	/** 1 when the position lies in a location of the model, else 0. */
	@Override
	public float getLocationQuality(Position3D forPosition) {
		return engine.getLocationAt(InternalConverter.toPosition3DInternal(forPosition)) != null ? 1f : 0f;
	}

	/** 1 for a valid position, else 0. */
	@Override
	public float getPositionQuality(Position3D forPosition) {
		org.cyvadex.ios.nav.pos.Position3D pos = InternalConverter.toPosition3DInternal(forPosition);
		return pos != null && pos.valid ? 1f : 0f;
	}

	@Override
	public PositionWGS84 toPositionWGS84(Position3D position) {
		return ApiConverter.toPositionWGS84(engine.toWgs84(InternalConverter.toPosition3DInternal(position)));
	}

	@Override
	public Position3D toPosition3D(PositionWGS84 position) {
		return ApiConverter.toPosition3D(engine.toPosition3D(InternalConverter.toPositionWGS84Internal(position)));
	}

	private boolean track(Identity id, Object tracker) {
		TypedRecord source = id == null ? engine.getCurrentId() : internal(id);
		if (source == null || tracker == null)
			return false;
		synchronized (trackers) {
			List<Object> list = trackers.get(source);
			if (list == null) {
				trackers.put(source, list = new ArrayList<Object>());
				engine.assign(source, this);
			}
			list.add(tracker);
		}
		return true;
	}

	private boolean untrack(Identity id, Object tracker) {
		TypedRecord source = id == null ? engine.getCurrentId() : internal(id);
		synchronized (trackers) {
			List<Object> list = trackers.get(source);
			if (list == null || !list.remove(tracker))
				return false;
			if (list.isEmpty()) {
				trackers.remove(source);
				engine.unassign(source, this);
			}
		}
		return true;
	}

	/** A new position of a tracked source: each of its trackers gets it in the type it tracks. */
	@Override
	public void updatePosition(TypedRecord source, org.cyvadex.ios.nav.pos.Position3D position) {
		List<Object> list;
		synchronized (trackers) {
			list = trackers.get(source);
			if (list == null)
				return;
			list = new ArrayList<Object>(list);
		}
		Identity id = ApiConverter.toIdentity(source);
		org.cyvadex.ios.nav.model.location.Location location = engine.getLocationAt(position);
		org.cyvadex.ios.nav.model.location.Location last = lastLocations.put(source, location);
		for (Object tracker : list) {
			if (tracker instanceof Position3DTracker)
				((Position3DTracker) tracker).positionChanged(id, ApiConverter.toPosition3D(position));
			if (tracker instanceof PositionWGS84Tracker)
				((PositionWGS84Tracker) tracker).positionChanged(id, ApiConverter.toPositionWGS84(engine.toWgs84(position)));
			if (tracker instanceof LocationTracker && (last == null ? location != null : !last.equals(location)))
				((LocationTracker) tracker).locationChanged(id, ApiConverter.toLocation(location));
		}
	}

	@Override
	public boolean startTrackingPosition3D(Position3DTracker tracker) {
		return track(null, tracker);
	}

	@Override
	public boolean startTrackingPosition3D(Identity id, Position3DTracker tracker) {
		return track(id, tracker);
	}

	@Override
	public boolean stopTrackingPosition3D(Position3DTracker tracker) {
		return untrack(null, tracker);
	}

	@Override
	public boolean stopTrackingPosition3D(Identity id, Position3DTracker tracker) {
		return untrack(id, tracker);
	}

	@Override
	public boolean startTrackingPositionWGS84(PositionWGS84Tracker tracker) {
		return track(null, tracker);
	}

	@Override
	public boolean startTrackingPositionWGS84(Identity id, PositionWGS84Tracker tracker) {
		return track(id, tracker);
	}

	@Override
	public boolean stopTrackingPositionWGS84(PositionWGS84Tracker tracker) {
		return untrack(null, tracker);
	}

	@Override
	public boolean stopTrackingPositionWGS84(Identity id, PositionWGS84Tracker tracker) {
		return untrack(id, tracker);
	}

	@Override
	public boolean startTrackingLocation(LocationTracker tracker) {
		return track(null, tracker);
	}

	@Override
	public boolean startTrackingLocation(Identity id, LocationTracker tracker) {
		return track(id, tracker);
	}

	@Override
	public boolean stopTrackingLocation(LocationTracker tracker) {
		return untrack(null, tracker);
	}

	@Override
	public boolean stopTrackingLocation(Identity id, LocationTracker tracker) {
		return untrack(id, tracker);
	}
}
