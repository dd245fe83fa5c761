package org.cyvadex.ios.nav.model.content;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.location.Location;

/**
 * The registry of content keys, and access to the content of the model's locations.
 */
public class ContentStore {

	public final Map<String, ContentKey> keys = new LinkedHashMap<String, ContentKey>();

	/** The key of that name, made (active) on first use. */
	public synchronized ContentKey getKey(String name) {
		ContentKey key = keys.get(name);
		if (key == null) {
			key = new ContentKey(name, true);
			keys.put(name, key);
		}
		return key;
	}

	public ContentKey createKey(String name) {
		return getKey(name);
	}

	public ContentKey contentKey(String name) {
		return getKey(name);
	}

	public ContentKey accessKey(String name) {
		return getKey(name);
	}

	/** A key for run-time data that is not saved with the site. */
	public synchronized ContentKey metaKey(String name) {
		ContentKey key = getKey(name);
		key.active = false;
		return key;
	}

	public synchronized ContentKey[] getKeys() {
		return keys.values().toArray(new ContentKey[keys.size()]);
	}

	public synchronized void clear() {
		keys.clear();
	}

	public Object getValue(Entity entity, ContentKey key) {
		return entity.content.get(key);
	}

	public Object lookup(Location location, ContentKey key) {
		return location.content.get(key);
	}

	public ContentKey getContentKey(String name) {
		return getKey(name);
	}

	/** The key of that name if it is in use, else null. */
	public synchronized ContentKey lookupContentKey(String name) {
		return keys.get(name);
	}

	public Object getContent(Entity entity, ContentKey key) {
		return getValue(entity, key);
	}

	public Object getCube(Entity entity, ContentKey key) {
		return getValue(entity, key);
	}

	public void putCube(Entity entity, ContentKey key, Object cube) {
		entity.content.put(key, cube);
	}
}
