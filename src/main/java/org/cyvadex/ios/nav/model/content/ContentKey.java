package org.cyvadex.ios.nav.model.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.nav.model.GzipObjectReader;
import org.cyvadex.ios.nav.model.GzipObjectWriter;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.base.LongLocationId;
import org.cyvadex.ios.nav.model.location.Site;

/**
 * Names one kind of content that locations hold (see {@link FieldContent}); keys are equal by name.
 * An active key's content is saved with its site.
 */
public class ContentKey implements Serializable {

	public static final long serialVersionUID = 1L;

	public final String name;
	public boolean active;
	/** Whether content under the key is saved with the site. */
	public boolean isPersistent;

	public ContentKey(String name, boolean active) {
		this.name = name;
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Writes this key's content of every location of the site, as a map from long location id
	 * to value.
	 */
	public boolean write(Site site, GzipObjectWriter writer) {
		Map<String, Object> values = new HashMap<String, Object>();
		List<Entity> open = new ArrayList<Entity>();
		open.add(site);
		while (!open.isEmpty()) {
			Entity entity = open.remove(open.size() - 1);
			Object value = entity.content.get(this);
			if (value != null) values.put(entity.getLocationId().toString(), value);
			for (Entity child : entity.getChildren()) open.add(child);
		}
		return writer.accepts(values);
	}

	/** Reads content written by {@link #write} into the locations of the loaded model. */
	@SuppressWarnings("unchecked")
	public boolean read(GzipObjectReader reader) {
		Object read = reader.provide();
		if (!(read instanceof Map)) return false;
		for (Map.Entry<String, Object> e : ((Map<String, Object>) read).entrySet()) {
			Entity entity = ModelGlobals.rootLocation.findLocation(new LongLocationId(e.getKey()));
			if (entity == null) return false;
			entity.content.put(this, e.getValue());
		}
		return true;
	}

	public boolean equals(Object obj) {
		return obj instanceof ContentKey && name.equals(((ContentKey) obj).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
