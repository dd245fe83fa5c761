/*
 * Converts internal navigation objects (records, activities, locations, 3D and WGS84 positions,
 * blend weights) into their public API counterparts. Most converters first look the key up in the
 * shared IdentityCache and return the cached public object. Otherwise they build one and store it
 * together with the internal object, so InternalConverter can later map the public object back
 * through IdentityCache.getObject. All converters share one long key space in that cache, and the
 * cache evicts its oldest entry when full, so a cache hit is never guaranteed. Each converter that
 * returns an object returns null for null input.
 */
package org.app.nav;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.common.api.Tagged;
import org.cyvadex.ios.nav.api.RangeLabel;
import org.cyvadex.ios.nav.api.activity.Activity;
import org.cyvadex.ios.nav.api.activity.ActivityState;
import org.cyvadex.ios.nav.api.model.Location;
import org.cyvadex.ios.nav.api.model.NamedLocation;
import org.cyvadex.ios.nav.api.pos.Position3D;
import org.cyvadex.ios.nav.api.pos.Position3DImpl;
import org.cyvadex.ios.nav.api.pos.PositionSourceInformation;
import org.cyvadex.ios.nav.api.pos.PositionSourceInformationImpl;
import org.cyvadex.ios.nav.api.pos.PositionWGS84;
import org.cyvadex.ios.nav.api.pos.PositionWGS84Impl;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;
import org.cyvadex.ios.nav.pos.BlendWeights;

/** Class for converters between classes in the internal pos, nav, motion, etc packages
 * and the exposed API, analogous to InternalConverter.
 */
public final class ApiConverter {

	public static float copyFloatValue(float f)
	{
		return f;
	}

    /**
     * Converter from an internally defined Record to a publically defined Identity.
     */
    public static Identity toIdentity(TypedRecord internalRecord) {
        // Only records of kind Kind3.variantB convert; any other kind yields null, which
        // toPositionSourceInformation relies on to drop weights.
        Identity ret = null;
        if (internalRecord != null && internalRecord.getKind() == Kind3.variantB) {
            Tagged cachedIdentity = IdentityCache.getIdentity(internalRecord.getId());
            if (cachedIdentity != null) {
                ret = (Identity) cachedIdentity;
            }
            else {
                // The record id is passed both as the RangeLabel id and as its second argument;
                // the cache stores the internal record under that id so
                // InternalConverter.toInternalIdentity can find it again.
                ret = new RangeLabel(internalRecord.getId(), internalRecord.getId(), internalRecord.getCode(), internalRecord.getNote());
                IdentityCache.put(internalRecord.getId(), (Tagged) ret, internalRecord);
            }
        }
        return ret;
    }

    /**
     * Converter from an internally defined Activity to a publically defined Activity.
     */
    public static Activity toActivity(ClassificationWeight internalActivity) {
        Activity ret = null;
        if (internalActivity != null) {
            // Not cached: each call builds a new Activity from the mapped state and the internal
            // weight.
            ActivityState state = toActivityState(internalActivity.getClassification());
            ret = new Activity(state, internalActivity.getWeight());
        }
        return ret;
    }

	/**
	 * Helper to convert the internal ActivityState to the external API ActivityState.
	 */
	public static ActivityState toActivityState(FeatureKind actState)
	{
		// Only kindB, kindC and kindF map to named states; any other kind, including null, stays
		// UNKNOWN.
		ActivityState state = ActivityState.UNKNOWN;
		
		// while the switch flag is set every state maps to UNKNOWN
		if (!Switches.debugFlag) {
			if (actState == FeatureKind.kindB)
				state = ActivityState.STANDING;
	        else if (actState == FeatureKind.kindC)
				state = ActivityState.WALKING;
	        else if (actState == FeatureKind.kindF)
				state = ActivityState.RUNNING;
		}
        
		return state;
	}

    /**
     * Converter from an internally defined Location to a publically defined Location.
     */
    public static Location toLocation(org.cyvadex.ios.nav.model.location.Location internalLocation) {
        Location ret = null;
        if (internalLocation != null) {
            // The cache key is the hashCode of the location id, so two ids with the same hash code
            // share one cache entry and the first one stored is returned for both.
            Tagged cachedIdentity = IdentityCache.getIdentity(internalLocation.getId().hashCode());
            if (cachedIdentity != null) {
                ret = (Location) cachedIdentity;
            }
            else {
                // The public location takes the hash code as its id and the string form of the
                // internal name.
                NamedLocation created = new NamedLocation(internalLocation.getId().hashCode(), internalLocation.getName().toString());
                IdentityCache.put(internalLocation.getId().hashCode(), created, internalLocation);
                ret = created;
            }
        }
        return ret;
    }

    /**
     * Converter from an internally defined Position3D to a publically defined Position3D.
     */
    public static Position3D toPosition3D(org.cyvadex.ios.nav.pos.Position3D internalPos) {
        Position3D ret = null;
        // A null position, or one whose site is the default site, converts to null rather than to
        // a public position.
        if (internalPos != null && internalPos.getSite() != Site.getDefault()) {
            Tagged cachedIdentity = IdentityCache.getIdentity(internalPos.getId());
            if (cachedIdentity != null) {
                ret = (Position3D) cachedIdentity;
            }
            else {
            	// Only valid positions are cached; an invalid one is rebuilt on every call and
            	// never stored, so later calls cannot hit the cache for it.
            	if (internalPos.valid) {
	                Position3DImpl created = new Position3DImpl(internalPos.getId(), 
	                		internalPos.getX(),
	                		internalPos.getY(),
	                		internalPos.getZ(),
	                        internalPos.getSite().shortLocationName,
	                        internalPos.timestamp, 
	                        internalPos.valid);
	                // The cached instance is the one returned on later hits, even when this call
	                // hands back a fresh copy below.
	                IdentityCache.put(internalPos.getId(), created, internalPos);
	                ret = created;

	                if (Switches.debugFlag) {
	                	// with the switch flag set, return a fresh, uncached instance
	                    ret = new Position3DImpl(internalPos.getId(), 
	                    		internalPos.getX(),
	                    		internalPos.getY(),
	                    		internalPos.getZ(),
	                            internalPos.getSite().shortLocationName,
	                            internalPos.timestamp, 
	                            internalPos.valid);
	                }
            	} else {
                    ret = new Position3DImpl(internalPos.getId(), 
                    		internalPos.getX(),
                    		internalPos.getY(),
                    		internalPos.getZ(),
                            internalPos.getSite().shortLocationName,
                            internalPos.timestamp, 
                            internalPos.valid);
            	}
            }
        }
        return ret;
    }

    /**
     * Converter from an internally defined PositionWGS84 to a publically defined PositionWGS84.
     */
    public static PositionWGS84 toPositionWGS84(org.cyvadex.ios.nav.pos.PositionWGS84 internalPos) {
        PositionWGS84 ret = null;
        if (internalPos != null) {
            Tagged cachedIdentity = IdentityCache.getIdentity(internalPos.getId());
            if (cachedIdentity != null) {
                ret = (PositionWGS84) cachedIdentity;
            }
            else {
                // The timestamp is the conversion time from System.currentTimeMillis, not a time
                // taken from the internal position, so a cached result keeps the time of its first
                // conversion.
                PositionWGS84Impl created = new PositionWGS84Impl(internalPos.getId(), internalPos.getLatitude(), internalPos.getLongitude(), internalPos.z, internalPos.isNorthing(), internalPos.isEasting(), System.currentTimeMillis(), internalPos.isValid);
                // Invalid positions are returned but not cached, so each call rebuilds them with a
                // new timestamp.
                if (internalPos.isValid) IdentityCache.put(internalPos.getId(), created, internalPos);
                ret = created;
            }
        }
        return ret;
    }

    /**
     * Converter from an internally defined BlendWeights to a publically defined PositionSourceInformation.
     */
    public static PositionSourceInformation toPositionSourceInformation(BlendWeights internalObj) {
    	boolean debug = Switches.debugFlag;
        PositionSourceInformation ret = null;
        if (internalObj != null) {
            // Keyed by creation time, so two BlendWeights with the same getCreatedAt value resolve
            // to the same cached object.
            Tagged cachedIdentity = IdentityCache.getIdentity(internalObj.getCreatedAt());
            if (cachedIdentity != null) {
                ret = (PositionSourceInformation) cachedIdentity;
            }
            else {
                Map<Identity, Float> weightsToPass = new HashMap<Identity, Float>();
                // An empty BlendWeights still produces and caches a public object with an empty
                // weight map.
                if (internalObj.size() > 0) {
                    Map <TypedRecord, Float> internalWeights = internalObj.getWeights();
                    Iterator<TypedRecord> iter = internalWeights.keySet().iterator();
                    if (debug || iter.hasNext()) {
		            do {
	                    TypedRecord internalID = iter.next();
	                    Identity externalId = toIdentity(internalID);
	                    // only records that convert to an identity are passed on
	                    if (externalId != null) {
	                        // The Float weight is unboxed and stored under the public identity; if
	                        // two records convert to the same cached identity, the later weight
	                        // overwrites the earlier one.
	                        weightsToPass.put(externalId, internalWeights.get(internalID).floatValue());
	                    }
		            } while (iter.hasNext());
                    }
                } 
                PositionSourceInformationImpl created = new PositionSourceInformationImpl(internalObj.getCreatedAt(), weightsToPass);
                IdentityCache.put(internalObj.getCreatedAt(), created, internalObj);
                ret = created;
            }
        }
        return ret;
    }

	public static float copyFloat(float f1)
	{
		return f1;
	}

}
