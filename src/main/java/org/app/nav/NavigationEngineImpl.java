/*
 * Routes position updates for keyed records to four kinds of listeners and answers position,
 * location and geometry queries against the root location model. updatePosition sends one
 * Position3D to four listener lists in turn: raw-position listeners, WGS-84 listeners, placement
 * handlers and zone listeners. Each list is held in its own map keyed by TypedRecord. The
 * registration methods fill and empty those maps and consult the navigator named by
 * key.loadString(): accepts on the way in, register once every list for the key is empty. The
 * content keys, bias and fallback values are set in doInitialize and are null until it has run;
 * doShutdown empties all listener maps and the remembered locations.
 */
package org.app.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.shape.Box2DH;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.LocationFinder;
import org.cyvadex.ios.nav.pos.NavigatorFactory;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Point3D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.PositionRef;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.pos.Profile;
import org.cyvadex.ios.nav.util.PositionTransform;

/**
 * doInitialize and doShutdown override ModuleLoader's versions and chain to them after setting up
 * or clearing this class's state.
 */
public class NavigationEngineImpl extends ModuleLoader implements NavigationEngine, PositionListener, FixListener {

	/**
	 * Assigned in the static initializer, after the string table has been filled.
	 */
	public static final Logger log;


	/**
	 * Lists stay in the map once created, even after their last listener is removed, so an empty
	 * list rather than a missing entry marks a key with no listeners of this kind.
	 */
	public final Map<TypedRecord,List<PositionListener>>        positionListeners = new HashMap<TypedRecord,List<PositionListener>>();
	/**
	 * Listeners here receive the position converted by toWgs84; the conversion runs once per
	 * update and only when a list exists for the key.
	 */
	public final Map<TypedRecord,List<WgsPositionListener>>    wgsListeners = new HashMap<TypedRecord,List<WgsPositionListener>>();
	/**
	 * Handlers here receive the PositionRef produced by getPlacement for each update.
	 */
	public final Map<TypedRecord,List<PositionUpdateHandler>>	placeListeners = new HashMap<TypedRecord,List<PositionUpdateHandler>>();
	/**
	 * Zone listeners are called only when the located Location changes, as decided in
	 * notifyZoneListeners.
	 */
	public final Map<TypedRecord,List<LocationListener>>	zoneListeners = new HashMap<TypedRecord,List<LocationListener>>();
	
	/**
	 * Last Location reported to zone listeners for each key, compared with the newly located one
	 * to suppress repeat notifications.
	 */
	public final Map<TypedRecord, Location> lastLocations = new HashMap<TypedRecord,Location>();
	/**
	 * Offset added to the averaged edge ratio in getSpeedAt before it is clamped to 0..1; parsed
	 * from configuration in doInitialize and set to 0 when the configured text is not a number.
	 */
	public float bias;
	
	/**
	 * mapKey is passed to LocationFinder.findFragment in getPlacement; pointKey selects the
	 * content entry used as origin in getSpeedAt; heightKey and zoneKey pick the attributes read
	 * by distanceTo and toProjection.
	 */
	public ContentKey  mapKey;
	public Profile     heightKey;
	public Profile     zoneKey;
	public ContentKey  pointKey;
	
	
	/**
	 * Fallbacks returned when no real position or conversion exists; both are built in
	 * doInitialize, the first from the root location's default site.
	 */
	public Position3D defaultPosition;
	public PositionWGS84 defaultWgs;
	
	/**
	 * Returned by getPlacement whenever the position cannot be located or has no map fragment.
	 */
	public PositionRef defaultPlacement;

	
	public NavigationEngineImpl() {
		// Both arguments come from the string table, which the static initializer fills before any
		// constructor runs.
		super(strings[12], strings[11]);
	}


	@Override
	public final synchronized void updatePosition(TypedRecord key, Position3D newPosition)
	{
		// A null key or position is dropped silently. The four notify steps run in a fixed order
		// while this object's monitor is held, so every listener callback executes with the engine
		// locked.
		if (key == null || newPosition == null) return;
			
		notifyPositionListeners(key, newPosition);
		notifyWgsListeners(key, newPosition);
		notifyPlaceListeners(key, newPosition);
		notifyZoneListeners(key, newPosition);			
	}

	
	@Override
	public final synchronized boolean assign(TypedRecord key, PositionListener listener)  {
		// The return value tells whether the key was already being served before this listener was
		// added: true if any of the four lists had entries, otherwise the navigator's
		// accepts(this) answer. Adding the same listener twice puts it in the list twice, and it
		// is then called twice per update.
		if (key == null || listener == null) return false;
		
		boolean alreadyListening = hasListeners(key);
		
		List<PositionListener> listeners = positionListeners.get(key);
		if (listeners == null)  {
			listeners = new ArrayList<PositionListener>();
			positionListeners.put(key,listeners);
		}
		listeners.add(listener);

		return alreadyListening;
	}
	
	
	@Override
	public final synchronized boolean unassign(TypedRecord key, PositionListener listener)  {
		// Only one matching entry is removed from the list, and an unknown key or listener is
		// ignored. The result comes from releaseIfUnused, which returns true for any non-null key
		// and listener.
		if (key == null || listener == null) return false;
		
		List<PositionListener> listeners = positionListeners.get(key);
		if (listeners != null)  {
			listeners.remove(listener);
		}
		
		return releaseIfUnused(key);
	}
	
	
    private synchronized boolean hasListeners(TypedRecord key)
    {
        List<PositionListener> pos = positionListeners.get(key);
        List<WgsPositionListener> wgs = wgsListeners.get(key);
        List<PositionUpdateHandler> place = placeListeners.get(key);
        List<LocationListener> track = zoneListeners.get(key);

        if ((pos != null && !pos.isEmpty())
                || (wgs != null && !wgs.isEmpty())
                || (place != null && !place.isEmpty())
                || (track != null && !track.isEmpty()))  return true;

                // make sure that navigator accepts listener.
                return NavigatorFactory.navigatorByName(key.loadString()).accepts(this);
    }
	
	
	private synchronized boolean releaseIfUnused(TypedRecord key)
	{
		List<PositionListener> pos = positionListeners.get(key);
		List<WgsPositionListener> wgs = wgsListeners.get(key);
		List<PositionUpdateHandler> place = placeListeners.get(key);
		List<LocationListener> track = zoneListeners.get(key);
		
		if ((pos == null || pos.isEmpty()) && (wgs == null || wgs.isEmpty())
				&& (place == null || place.isEmpty()) && (track == null || track.isEmpty()))
		{
			// release navigator
			NavigatorFactory.navigatorByName(key.loadString()).register(this);
		}
		
		return true;
	}
	
	private void notifyPositionListeners(TypedRecord key, Position3D pos)
	{
		List<PositionListener> listeners = positionListeners.get(key);
		if (listeners != null) {
			for (Iterator<PositionListener> iter = listeners.iterator(); iter.hasNext();) {
				PositionListener listener = iter.next();
				
				try {
					listener.updatePosition(key, pos);	
				} catch (Exception ex)  {
					log.warn(strings[0]+ex.getMessage());
				}
			}
		}		
	}
	
	
	
	private void notifyWgsListeners(TypedRecord key, Position3D pos)
	{
		List<WgsPositionListener> listeners = wgsListeners.get(key);
		if (listeners != null) {
		    // Resolve position to WGS-84
		    PositionWGS84 wgs = toWgs84(pos); 
		    
			for (Iterator<WgsPositionListener> iter = listeners.iterator(); iter.hasNext();) {
				WgsPositionListener listener = iter.next();
				
				try {
					listener.onPosition(key, wgs);	
				} catch (Exception ex)  {
					log.warn(strings[13]+ex.getMessage());
				}
			}
		}		
	}
	
	
	private void notifyPlaceListeners(TypedRecord key, Position3D pos)
	{
		List<PositionUpdateHandler> listeners = placeListeners.get(key);
		if (listeners != null) {
			// Resolve position to location details
		    PositionRef where = getPlacement(pos);

			for (Iterator<PositionUpdateHandler> iter = listeners.iterator(); iter.hasNext();) {
				PositionUpdateHandler listener = iter.next();
				
				try {
					listener.onPosition(key, where);	
				} catch (Exception ex)  {
					log.warn(strings[9]+ex.getMessage());
				}
			}
		}		
	}
	
	
	private void notifyZoneListeners(TypedRecord key, Position3D where)
	{
		List<LocationListener> listeners = zoneListeners.get(key);
        // The previous location is read before the listener check, but a new one is stored only
        // when listeners exist; updates that arrive with no listeners leave the stored value
        // untouched.
        Location compareLoc = lastLocations.get(key);
		
		if (listeners != null) {
			Location nextLoc = (Location) ModelGlobals.rootLocation.locateAt(where);
            // Notifies when no location (or a stored null) is remembered for the key, or when a
            // non-null new location differs by equals from the stored one. Example: stored A, new
            // B notifies and stores B; stored A, new null notifies nobody and keeps A.
            if (compareLoc == null 
                    || (nextLoc != null && !compareLoc.equals(nextLoc))) {
                // The new location is stored before the callbacks run, so a listener that triggers
                // another update sees it as already reported.
                lastLocations.put(key, nextLoc);
                for (Iterator<LocationListener> iter = listeners.iterator(); iter.hasNext();) {
                    LocationListener listener = iter.next();
                    try {
                        listener.onLocation(key, nextLoc);	
                        
                    } catch (Exception ex)  {
                        log.warn(strings[10]+ex.getMessage());
                    }
                }                               
            }
		}		
	}
		
	
	// ---------------------------------------------------
	//  Observation listeners
	// ---------------------------------------------------
	
	@Override
	public final synchronized boolean addRoute(PositionListener listener) {
		// The key is the default navigator's key at call time; registrations made here stay under
		// that key if the default navigator changes later.
		return assign(getCurrentId(), listener);
	}

	
	@Override
	public final synchronized boolean removeRoute(PositionListener listener)  {
		return unassign(getCurrentId(),listener);
	}

	
	public final synchronized boolean addZoneListener(TypedRecord key, LocationListener listener) {
		// Returns the same "already served" flag as assign, computed before this listener is
		// added.
		if (key == null || listener == null) return false;
		
		boolean alreadyListening = hasListeners(key);
		
		List<LocationListener> listeners = zoneListeners.get(key);
		if (listeners == null)  {
			listeners = new ArrayList<LocationListener>();
			zoneListeners.put(key,listeners);
		}
		listeners.add(listener);

		return alreadyListening;
	}

	
	public final synchronized boolean removeZoneListener(TypedRecord key, LocationListener listener) {
		// lastLocations is left as is, so a listener re-added later is notified only once the
		// location differs from the last one reported.
		if (key == null || listener == null) return false;	
		List<LocationListener> listeners = zoneListeners.get(key);
		if (listeners != null)  {
			listeners.remove(listener);
		}
		return releaseIfUnused(key);
	}
	
	
	@Override
	public final synchronized boolean addTrack(LocationListener listener){
		// Registers under the current default navigator's key, as addRoute does for position
		// listeners.
		return addZoneListener(getCurrentId(),listener);
	}

	@Override
	public final synchronized boolean removeTrack(LocationListener listener) {
		return removeZoneListener(getCurrentId(),listener);
	}
	
	
	
	// ---------------------------------------------------
	//  Position
	// ---------------------------------------------------
	
	@Override
	public final Position3D getPosition()  {
		return getPositionOf(getCurrentId());
	}
	
	
	@Override
	public final Position3D getPositionOf(TypedRecord id)  {
		// Falls back to defaultPosition when the id is null, no navigator is found, the navigator
		// is inactive, it has no position, or the position's site is the same object as
		// Site.nullSite().
		if (id == null) return defaultPosition;
		
		PositionProvider navigator = NavigatorFactory.navigatorByName(id.loadString());			
		if (navigator != null && navigator.isActive()) 
		{
					Position3D where = navigator.getPosition();
					if (where != null && where.getSite() != Site.nullSite()) return where;
		}
				
		return defaultPosition;  // blank position
	}
	
	
	
	@Override
	public final float getSpeedAt(Position3D value) {
		// -1 marks a null position or one the root location cannot place; valid results lie in
		// 0..1.
		if (value == null) return -1;

		Location locus = (Location) ModelGlobals.rootLocation.locateAt(value);
		if (locus == null) return -1;
		
		// Get shape, determine origin
		Box2DH shape = locus.getShape().bounds();
		// The origin is the point stored in the location's content under pointKey, or the centre
		// of the shape's bounding box when none is stored.
		Point2D origin = (Point3D) locus.content.get(pointKey);
		if (origin == null) origin = shape.center();
		
		// fetch position, determine distances to edges
		float dX, dY, dMaxX, dMaxY;
		
		Point2D position = value.toPoint2D();
				
		// On each axis the distance is measured from the origin towards the position, and the
		// maximum is the distance from the origin to the bounding-box edge on that same side.
		if (position.x >= origin.x) {
			dX = position.x - origin.x;
			dMaxX = shape.getPositionMax().x - origin.x;
		} else {
			dX = origin.x - position.x;
			dMaxX = origin.x - shape.getPositionMin().x;
		}
		
		if (position.y >= origin.y) {
			dY = position.y - origin.y;
			dMaxY = shape.getPositionMax().y - origin.y;
		} else {
			dY = origin.y - position.y;
			dMaxY = origin.y - shape.getPositionMin().y;
		}
		
		
		// determine ratio to speed range.
		float ratio = ((((dMaxX - dX) / dMaxX) + ((dMaxY - dY) / dMaxY)) / 2.0f) + bias;
		// Clamping keeps the result within 0..1 for any bias, including negative ones.
		if (ratio > 1.0f) ratio = 1.0f;
		if (ratio < 0.0f) ratio = 0.0f;
		
		return ratio; 	
	}
	
	
	@Override
	public final float distanceTo(Position3D value) {
		// Returns the value of the heightKey attribute, which must be a Float; -1 means the
		// position, its attributes or the attribute itself is missing.
		if (value == null || value.attributes == null) return -1;
		
		Float height = (Float) value.attributes.valueOf(heightKey);
		if (height == null)  return -1;
		else return height.floatValue();
	}


	

	@Override
	public final Location getLocationAt(Position3D value) {
		if (value == null) return null;
		// The located object is cast to Location; null is returned when nothing contains the
		// position.
		return (Location) ModelGlobals.rootLocation.locateAt(value);
	}
	
	
	@Override
	public final Location getLocation() {
		// getPosition falls back to defaultPosition, so this is null only before doInitialize has
		// run.
		Position3D where = getPosition();
		if (where == null) return null;
		return getLocationAt(where);
	}
	
	
	@Override
	public final Location getLocationOf(TypedRecord id) {
		if (id == null) return null;
		
		Position3D where = getPositionOf(id);
		if (where == null) return null;
		return getLocationAt(where);	
	}
	
	
	@Override
	public final Location toLocation(PositionWGS84 value) {
		if (value == null) return null;
		return getLocationAt(toPosition3D(value));
	}
	
		
	@Override
	public final BlendWeights toProjection(Position3D where) {
		// Reads the zoneKey attribute and casts it to BlendWeights; null when the position or its
		// attributes are missing or the attribute is absent.
		if (where == null || where.attributes == null) return null;
		return (BlendWeights) where.attributes.valueOf(zoneKey);	
	}
	
	
	@Override
	public final PositionWGS84 toWgs84(Position3D value)  {
		// A null input yields the shared defaultWgs object rather than null.
		if (value == null) return defaultWgs;
		
		return value.toWgs84();
	}

	
	@Override
	public final Position3D toPosition3D(PositionWGS84 value) {
		if (value == null) return defaultPosition;
		return value.toPosition3D();
	}

	
	
	@Override
	public final PositionWGS84 getWgs84Position()  {
		return toWgs84(getPosition());
	}
	
	@Override
	public final TypedRecord getCurrentId() {
		// The current id is always the default navigator's key, so getPosition and the other
		// no-argument queries follow whichever navigator NavigatorFactory reports as default.
		return NavigatorFactory.defaultNavigator().getKey();
	}

	
	@Override
	public final PositionWGS84 getWgs84PositionOf(TypedRecord id)  {
		if (id == null) return defaultWgs;
		return toWgs84(getPositionOf(id));	
	}

	
	@Override
	public final PositionWGS84 toGeodetic(Position3D value) {
		// Returns the site's own WGS-84 value rather than converting the position, so all
		// positions on the same site give the same result.
		if (value == null || value.site == null || value.site.isNullSite) return defaultWgs;
		return value.site.getWgs84();	
	}

	
	public final PositionRef getPlacement(Position3D where)
	{
		// Locates the position, finds the map fragment for mapKey on that location, and converts
		// through the fragment's transform; any missing step returns defaultPlacement.
		if (where == null) return defaultPlacement;
		
		Location locus = (Location) ModelGlobals.rootLocation.locateAt(where);
		if (locus == null) return defaultPlacement;
		
		PositionTransform xf = LocationFinder.findFragment(locus,mapKey);
		if (xf == null) return defaultPlacement;
		
		PositionRef details = xf.toMapPosition(where);
		// The location on the result is taken from the transform rather than from locus.
		details.location = xf.getLocation();
		
		return details;
	}

	
	@Override
	public final TypedRecord lookupByName(String name) {
		// Returns null when no navigator has that name.
		PositionProvider p = NavigatorFactory.navigatorByName(name);
		if (p == null) return null;
		else return p.getKey();
	}
	

	
	@Override
	public final boolean doInitialize()  {
		// Content keys and attribute profiles are looked up by names from the string table; both
		// content keys are marked non-persistent.
		mapKey = ModelGlobals.contentStore.getKey(strings[4]);		
		mapKey.isPersistent = false;					
		
		pointKey = ModelGlobals.contentStore.getKey(strings[7]);		
		pointKey.isPersistent = false;					
		
		heightKey = AttributeRegistry.instance.attributeByName(strings[8]);
		
		zoneKey = AttributeRegistry.instance.attributeByName(strings[5]);
		
		// The second argument is used when the configuration store has no value under the first.
		String value = ConfigManager.store.getOrDefault(strings[1], strings[6]);
		
		try {
			bias = Float.parseFloat(value);
		} catch (NumberFormatException ex) {
			log.warn(strings[2]+value+strings[3] );
			bias = 0.0f;
		}
			
		// The fallbacks are created only after the root location exists, and they are what queries
		// return when a position cannot be resolved.
		defaultPosition = new Position3D(ModelGlobals.rootLocation.getDefaultSite());
		defaultWgs = new PositionWGS84();
		defaultPlacement = new PositionRef(ModelGlobals.rootLocation.getDefaultSite());
		
		// Returns whatever the superclass initialization reports.
		return super.doInitialize();
	}

	
	@Override
	public final void doShutdown()  {
		positionListeners.clear();
		wgsListeners.clear();
		placeListeners.clear();
		zoneListeners.clear();
		// Clearing lastLocations means the first located update per key after restart notifies
		// zone listeners again.
		lastLocations.clear();
	
		super.doShutdown();
	}


    /**
     * Filled once by the static initializer below and read by index throughout the class.
     */
    public static final String[] strings;
    // decodes the string table
    static 
    {
        // Each pass XORs the characters of the current encoded text with one of five key
        // characters chosen by pos % 5 and interns the result into temp[index]. subIndex starts at
        // -1, so the default branch fills slot 0 and moves to slot 1; cases 0 to 11 advance one
        // slot each, and case 12 ends the loop once slot 13 is written.
        String[] temp = new String[14];
        String encoded = "";
        int subIndex = -1;
        int index = 0;
        decode:
        while (true)
        {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                char c = chars[pos];
                switch (pos % 5)
                {
                case 0:
                    c ^= 'L';
                    break;
                case 1:
                    c ^= '}';
                    break;
                case 2:
                    c ^= '\005';
                    break;
                case 3:
                    c ^= '%';
                    break;
                default:
                    c ^= 'T';
                }
                chars[pos] = c;
            }
            String decoded = new String(chars).intern();
            temp[index] = decoded;
            switch (subIndex)
            {
            case 0:
                encoded = "";
                subIndex = 1;
                index = 2;
                continue;
            case 1:
                encoded = "";
                subIndex = 2;
                index = 3;
                continue;
            case 2:
                encoded = "";
                subIndex = 3;
                index = 4;
                continue;
            case 3:
                encoded = "";
                subIndex = 4;
                index = 5;
                continue;
            case 4:
                encoded = "";
                subIndex = 5;
                index = 6;
                continue;
            case 5:
                encoded = "";
                subIndex = 6;
                index = 7;
                continue;
            case 6:
                encoded = "";
                subIndex = 7;
                index = 8;
                continue;
            case 7:
                encoded = "";
                subIndex = 8;
                index = 9;
                continue;
            case 8:
                encoded = "";
                subIndex = 9;
                index = 10;
                continue;
            case 9:
                encoded = "";
                subIndex = 10;
                index = 11;
                continue;
            case 10:
                encoded = "";
                subIndex = 11;
                index = 12;
                continue;
            case 11:
                index = 13;
                encoded = "";
                subIndex = 12;
                continue;
            case 12:
                break decode;
            default:
                encoded = "";
                subIndex = 0;
                index = 1;
                continue;
            }
        }
        strings = temp;
        // The logger is created last in the same static block, so no static code uses it before it
        // exists.
        log = Logger.getLogger(NavigationEngineImpl.class );
    }
}
