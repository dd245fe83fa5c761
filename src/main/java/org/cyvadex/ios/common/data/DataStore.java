package org.cyvadex.ios.common.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registry of the data classes and of the keys of their values. */
public final class DataStore {
	public static final DataStore instance = new DataStore();

	/** Keys by data class. */
	public final Map<String, List<ContentKey>> keysByClass = new HashMap<String, List<ContentKey>>();
	public int keyCount;

	public static DataStore getInstance() {
		return instance;
	}

	/**
	 * Declares a data class.
	 * @return the data class, to be handed to a {@link DataContainer}
	 */
	public synchronized String createContent(final String dataClass) {
		if (!keysByClass.containsKey(dataClass)) {
			keysByClass.put(dataClass, new ArrayList<ContentKey>());
		}
		return dataClass;
	}

	/** Same as {@link #createContent(String)}. */
	public String getDataClass(final String dataClass) {
		return createContent(dataClass);
	}

	/** Makes a new key of the given data class. */
	public synchronized ContentKey createKey(final String name, final String dataClass) throws KeyTypeMismatchException {
		if (dataClass == null) {
			throw new KeyTypeMismatchException(name);
		}
		final ContentKey key = new ContentKey(name, dataClass, keyCount++);
		createContent(dataClass);
		keysByClass.get(dataClass).add(key);
		return key;
	}

	/** The keys of the given data class. */
	public synchronized KeyList getKeyList(final String dataClass) {
		return new KeyList(keysByClass.get(createContent(dataClass)));
	}
}
