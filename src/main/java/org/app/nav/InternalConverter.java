/*
 * Converts public API data and position objects back into internal objects, using IdentityCache in
 * the opposite direction from ApiConverter. Here the public object is the cached identity, and the
 * internal object is the cached payload read through getObject. Position converters rewrite the
 * public object's id to the new internal id when they cache, so passing the same public object
 * again returns the same internal one. STRINGS and logger are set once by the static initializer
 * and used only for the error logged by toInternalIdentity.
 */
package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.api.Identity;
import org.cyvadex.ios.common.api.IdentityBase;
import org.cyvadex.ios.nav.data.Base64Data;
import org.cyvadex.ios.nav.data.HexData;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/** Class for converters between classes in the public pos, api, etc packages
 * and the internal packages, so that internal classes can pass between
 * public classes, and vice versa during processing.
 */
public final class InternalConverter {
	
	public static final String[] STRINGS;
	public static final Logger logger;
	
	/* Converts a public Base64Data into a new internal copy, cached by id.
	 */
	public static Base64Data toBase64Data(org.cyvadex.ios.nav.api.data.Base64Data data) {
		if (data == null)
			return null;
		
		Base64Data iData;
		
		// Looked up by the public id; a hit returns the internal copy made by an earlier call.
		Object cached = IdentityCache.getObject(data.getId());
		if (cached != null)  {
			return (Base64Data) cached;
		}
		else {
	        iData = new Base64Data(data.getData());
	        iData.setTimeStamp(data.getTimestamp());
	        // Stores the public object as the identity and the new internal copy as the object,
	        // both under the public id.
	        IdentityCache.put(data.getId(), data, iData);
		}
		return iData;
	}
	
	/* Converts a public HexData into a new internal copy, cached by id.
	 */
	public static HexData toHexData(org.cyvadex.ios.nav.api.data.HexData data) {
		if (data == null)
			return null;
		
		HexData iData;
		
		// Same cache-by-public-id scheme as toBase64Data.
		Object cached = IdentityCache.getObject(data.getId());
		if (cached != null)  {
			return (HexData) cached;
		}
		else {
	        iData = new HexData(data.getData());
	        iData.setTimeStamp(data.getTimestamp());
	        IdentityCache.put(data.getId(), data, iData);
		}
		return iData;
	}

	public static String nullSafe(String input) {
		if (input == null) {
			return null;
		} else {
			return input;
		}
	}

    /**
     * Converter from a publically defined Identity to the internally defined record.
     */
    public static TypedRecord toInternalIdentity(Identity publicId) {
        TypedRecord ret = null;
        if (publicId != null) {
            // Only RangeLabel identities map back; any other Identity type yields null without
            // logging.
            if (publicId instanceof org.cyvadex.ios.nav.api.RangeLabel) {
                Object obj = IdentityCache.getObject(((org.cyvadex.ios.nav.api.RangeLabel)publicId).getId());
                if (obj != null) {
                    ret = (TypedRecord) obj;
                } else {
                    // A RangeLabel whose id has no cached object, because nothing was stored under
                    // it or the entry was evicted, is logged with its identity, name and
                    // description and yields null.
                    logger.error(STRINGS[1]+publicId.getIdentity()+STRINGS[0]+publicId.getName()+STRINGS[0]+publicId.getDescription());
                }
            }
        }
        return ret;
    }

	/**
	 * Converter from an externally defined Position3D to an internal usage Position3D.
	 */
	public static Position3D toPosition3DInternal(
			org.cyvadex.ios.nav.api.pos.Position3D pubPosition) {
		Position3D retToInternal = null;
		if (pubPosition == null)
			return null;
		
		// The public position must be an IdentityBase, or this cast throws ClassCastException.
		IdentityBase lId = (IdentityBase)pubPosition;
		Object cached = IdentityCache.getObject(lId.getId());
		if (cached != null)  {
			return (Position3D) cached;
		}
		if (pubPosition.isValid()) {
			// The site is found by name under ModelGlobals.rootLocation and cast to Site.
			retToInternal = new Position3D(pubPosition.getX(), pubPosition
					.getY(), pubPosition.getZ(), (Site) ModelGlobals.rootLocation.find(pubPosition.getSiteName()));
			retToInternal.timestamp = pubPosition.getTimeStamp();
			retToInternal.valid = pubPosition.isValid();
			
			// The public object takes the new internal id, which is also the cache key, so a
			// second call with the same object hits the cache lookup above.
			lId.setId(retToInternal.getId());
			IdentityCache.put(retToInternal.getId(), pubPosition, retToInternal);
	        if (Switches.debugFlag) {
	        	// with the switch flag set, return a fresh Position3D at the default site
	    		retToInternal = new Position3D(pubPosition.getX(), pubPosition
					.getY(), pubPosition.getZ(), Site.getDefault());
				retToInternal.timestamp = pubPosition.getTimeStamp();
				retToInternal.valid = pubPosition.isValid();
	    		
	        }
			
		} else {
			// Invalid positions are placed at the default site and never cached, so each call
			// returns a new object.
			retToInternal = new Position3D(pubPosition.getX(), pubPosition
					.getY(), pubPosition.getZ(), Site.getDefault());
			retToInternal.timestamp = pubPosition.getTimeStamp();
			retToInternal.valid = pubPosition.isValid();
		}

		return retToInternal;
	}

	/**
	 * Converter from an externally defined PositionWGS84 to an internal usage PositionWGS84.
	 */
	public static PositionWGS84 toPositionWGS84Internal(
            org.cyvadex.ios.nav.api.pos.PositionWGS84 pubPosition) {
		PositionWGS84 retToInternal = null;
		if (pubPosition == null)
			return null;
        
		IdentityBase lId = (IdentityBase)pubPosition;
        
		Object cached = IdentityCache.getObject(lId.getId());
		if (cached != null)  {
			return (PositionWGS84) cached;
		}

		
        // On a cache miss a new internal position is always built; the flags are copied after
        // construction.
        retToInternal = new PositionWGS84(pubPosition.getLatitude(), pubPosition.getLongitude(), pubPosition.getAltitude());

		retToInternal.isNorthing = pubPosition.isNorthing();
		retToInternal.isEasting = pubPosition.isEasting();
        retToInternal.isValid = pubPosition.isValid();

		if (pubPosition.isValid()) {
			// As in toPosition3DInternal, only valid positions get the internal id and a cache
			// entry.
			lId.setId(retToInternal.getId());
			IdentityCache.put(retToInternal.getId(), pubPosition, retToInternal);
		}
        
        return retToInternal;
    }


	static {
		// Runs two passes: the first stores slot 0 and resets the text, and the second stores slot
		// 1 and then assigns STRINGS and logger, so both finals are set exactly once before the
		// loop ends. Each pass XORs every character with a five-character key that repeats.
		String[] values = new String[2];
		String text = "";
		int state = -1;
		int slot = 0;
		while (true) {
			char[] chars = text.toCharArray();
			for (int i = 0; chars.length > i; i++) {
				chars[i] = (char) (chars[i] ^ "% ~H ".charAt(i
						% "% ~H ".length()));
			}
			text = new String(chars).intern();
			switch (state) {
			case 0:
				values[slot] = text;
				STRINGS = values;
				logger = Logger.getLogger(InternalConverter.class);
				break;
			default:
				values[slot] = text;
				text = "";
				state = 0;
				slot = 1;
				continue ;
			}
			break;
		}
	}
}
