package org.cyvadex.ios.nav.model.content;

import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.nav.model.base.Entity;

/**
 * The content an entity holds, by content key.
 */
public class FieldContent {

	public final Entity owner;
	public final Map<ContentKey, Object> fields = new HashMap<ContentKey, Object>();

	public FieldContent(Entity owner) {
		this.owner = owner;
	}

	public synchronized Object get(ContentKey key) {
		return fields.get(key);
	}

	public synchronized Object put(ContentKey key, Object value) {
		return fields.put(key, value);
	}

	public synchronized Object[] values() {
		return fields.values().toArray();
	}
}
