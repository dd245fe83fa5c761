/*
 * Keeps one open ResourceEntry per resource name in a static map and locks that map for the whole
 * of load. load returns the cached entry while it is still open; otherwise it opens a new entry,
 * which replaces any closed one under the same name. If opening throws IOException, the error is
 * logged and null is returned, and an earlier closed entry stays in the map.
 */
package org.cyvadex.ios.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ResourceCache {
	public static final Map<String, ResourceEntry> CACHE = new HashMap<>();

	public static final Logger LOG = Logger.getLogger(ResourceCache.class);

	public static final String[] messages = { decode(""), decode(""), decode("") };

	// Reverses the XOR applied to the stored literals.
	private static String decode(final String s) {
		final char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			final int k = i % 5;
			cs[i] = (char) (cs[i] ^ (k == 0 ? 112 : k == 1 ? 54 : k == 2 ? 101 : k == 3 ? 96 : 88));
		}
		return new String(cs).intern();
	}

	public static ResourceEntry load(final ResourceLocator r) {
		// Entries are keyed by name alone, so two locators reporting the same name share one
		// entry.
		final String n = r.getName();
		synchronized(CACHE) {
			final boolean found = CACHE.containsKey(n);
			a: do {
				if(found) {
					final ResourceEntry s = CACHE.get(n);
					b: do {
						if(!s.isOpen()) {
							break b;
						}
						return s;
					} while(false);
				}
			} while(false);
			final ResourceEntry s = new ResourceEntry();
			try {
				s.open(r);
			} catch(IOException e) {
				LOG.error(messages[0], e);
				return null;
			}
			CACHE.put(n, s);
			b: do {
				if(!LOG.isInfoEnabled()) {
					break b;
				}
				// Success is logged only when the new entry reports itself open; an entry that
				// opened without error but is not open is still cached and returned.
				if(!s.isOpen()) {
					break b;
				}
				LOG.info(new StringBuilder(messages[1]).append(n).append(messages[2]).toString());
			} while(false);
			return s;
		}
	}
}
