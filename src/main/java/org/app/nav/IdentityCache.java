package org.app.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.api.Tagged;
import org.cyvadex.ios.common.startup.StartupState;

/** Class for caching Identity objects that is accessed through ApiConverter and
 * InternalConverter.
 */
public final class IdentityCache {
	
	public final static Map<Long, Object> objects = new HashMap<Long, Object>();
	public final static Map<Long, Tagged> identities = new HashMap<Long, Tagged>();
	// keep an insertion order list
	public final static List<Long> insertionOrder = new ArrayList<Long>();
	// maximum number of entries, read from the configuration
	public final static int maxSize =

            Integer.parseInt(org.cyvadex.ios.common.conf.ConfigManager.store.read(decodeChars(toCharArrayFixed("")),decodeChars(toCharArrayFixed("")))
			);

	/**
	 * Returns the identity corresponding to the key.
	 */
	public final static synchronized Tagged getIdentity(long l) {
		return identities.get(l);
	}

	/**
	 * Returns the Object corresponding to the key.
	 */
	public final static synchronized Object getObject(long l) {
		return objects.get(l);
	}
	
	/**
	 * Clears all entries
	 */
	public final static synchronized void clearAll() {
		objects.clear();
		identities.clear();
		insertionOrder.clear();
	}

	/**
	 * Stores the identity and object under the key, evicting the oldest entry when full.
	 */
	public final static synchronized void put(long key, Tagged identity, Object object) {
		boolean deb = Switches.debugFlag;
		if (insertionOrder.size() >= maxSize) {
			// first pop one off
			Long oldest = insertionOrder.remove(0);
			// remove from the maps
			identities.remove(oldest);
			objects.remove(oldest);
		}
		identities.put(key, identity);
		objects.put(key, object);
		insertionOrder.add(key);
		if (StartupState.instanceCount != 0) {
			Switches.debugFlag = !deb;
		}
	}

	public static String decodeChars(char[] z) {
	for (int i = 0; z.length > i; i++) {
		z[i] = (char) (z[i] ^ ";6\u0005Z\u0006".charAt(i % ";6\u0005Z\u0006".length()));
	}
	return new String(z).intern();
}

public static char[] toCharArrayFixed(String st) {
	char[] ret = st.toCharArray();
	if (ret.length == 1) {
		ret[0] = (char)(ret[0] ^ 6);
	}
	return ret;
}
}
