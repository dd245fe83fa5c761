package org.cyvadex.ios.common.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.common.TimeSequence;

/** Holds the values of a data class by their {@link ContentKey}s. */
public abstract class DataContainer implements Serializable {
	public static final long serialVersionUID = 1L;

	public long id = TimeSequence.nextId();
	public final String dataClass;
	public final Map<ContentKey, Serializable> values = new HashMap<ContentKey, Serializable>();

	public DataContainer(final String dataClass) {
		this.dataClass = dataClass;
	}

	public long getId() {
		return id;
	}

	public synchronized Serializable getValue(final ContentKey key) {
		return values.get(key);
	}

	public synchronized void setValue(final ContentKey key, final Serializable value) {
		values.put(key, value);
	}
}
