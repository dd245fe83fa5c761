package org.cyvadex.ios.nav.api.info;

import org.cyvadex.ios.common.api.ApplicationContract;
import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.nav.api.model.Location;
import org.cyvadex.ios.nav.api.pos.Position3D;
import org.cyvadex.ios.nav.api.pos.PositionSourceInformation;
import org.cyvadex.ios.nav.api.pos.PositionWGS84;
import org.cyvadex.ios.nav.api.subscriber.LocationTracker;
import org.cyvadex.ios.nav.api.subscriber.Position3DTracker;
import org.cyvadex.ios.nav.api.subscriber.PositionWGS84Tracker;

/** 
 * Locator pipe-line information contract.
 */
public interface LocatorInfo extends ApplicationContract {
	
	/** 
	 * Gets current Identity.
	 */
	public Identity getId();

	/** 
	 * Gets single Identity with name specified. 
	 */
	public Identity getId(final String id);

	/** 
	 * Gets Position3D 
	 */
	public Position3D getPosition3D();

	/** 
	 * Gets PositionWGS84 
	 */
	public PositionWGS84 getPositionWGS84();
	
	/** 
	 * Gets Location. 
	 */
	public Location getLocation();
	
	/** 
	 * Gets Position3D 
	 */
	public Position3D getPosition3D(final Identity id);

	/** 
	 * Gets PositionWGS84 
	 */
	public PositionWGS84 getPositionWGS84(final Identity id);

	/** 
	 * Locates {@link PositionWGS84}.
	 * @param forPosition {@link PositionWGS84} to search for.
	 */
	public Location findLocation(final PositionWGS84 forPosition);
	
	/**
	 * Returns site used for {@link Position3D} position.
	 * @param forPosition {@link Position3D} to search for.
	 */
	public PositionWGS84 getSiteOrigin(final Position3D forPosition);
	
	/**
	 * Gets {@link Position3D} source information.
	 */
	public PositionSourceInformation getPositionSourceInformation(
			final Position3D forPosition);	

	/** 
	 * Locates {@link Position3D}.
	 * @param forPosition {@link Position3D} to search for.
	 */
	public Location findLocation(final Position3D forPosition);

	/** 
	 * Gets quality of location specified. 
	 */
	public float getLocationQuality(final Position3D forPosition);

	/** 
	 * Gets quality of position specified. 
	 */
	public float getPositionQuality(final Position3D forPosition);

	/** Converts {@link Position3D} to {@link PositionWGS84} */
	public PositionWGS84 toPositionWGS84(final Position3D position);

	/** Converts {@link PositionWGS84} to {@link Position3D} */
	public Position3D toPosition3D(final PositionWGS84 position);
	
	/** 
	 * Gets Location. 
	 */
	public Location getLocation(final Identity id);	
	
	/**
	 * Starts tracking target object position.
	 */
	public boolean startTrackingPosition3D(final Position3DTracker tracker);

	/**
	 * Starts tracking target object position.
	 */
	public boolean startTrackingPosition3D(
			final Identity id,
			final Position3DTracker tracker);

	/**
	 * Stops tracking target object position.
	 */
	public boolean stopTrackingPosition3D(final Position3DTracker tracker);

	/**
	 * Stops tracking target object position.
	 */
	public boolean stopTrackingPosition3D(
			final Identity id, 
			final Position3DTracker tracker);

	/**
	 * Starts tracking target object position.
	 */
	public boolean startTrackingPositionWGS84(final PositionWGS84Tracker tracker);

	/**
	 * Starts tracking target object position.
	 */
	public boolean startTrackingPositionWGS84(
			final Identity id,
			final PositionWGS84Tracker tracker);

	/**
	 * Stops tracking target object position.
	 */
	public boolean stopTrackingPositionWGS84(final PositionWGS84Tracker tracker);

	/**
	 * Stops tracking target object position.
	 */
	public boolean stopTrackingPositionWGS84(
			final Identity id, 
			final PositionWGS84Tracker tracker);

	/**
	 * Starts tracking target object location.
	 */
	public boolean startTrackingLocation(final LocationTracker tracker);

	/**
	 * Starts tracking target object location.
	 */
	public boolean startTrackingLocation(
			final Identity id,
			final LocationTracker tracker);

	/**
	 * Stops tracking target object location.
	 */
	public boolean stopTrackingLocation(final LocationTracker tracker);

	/**
	 * Stops tracking target object location.
	 */
	public boolean stopTrackingLocation(
			final Identity id, 
			final LocationTracker tracker);
}
