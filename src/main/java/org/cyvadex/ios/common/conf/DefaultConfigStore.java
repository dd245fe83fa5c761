package org.cyvadex.ios.common.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration store of {@link ConfigManager}: typed entries kept in memory, and per key the validators
 * (the {@link ValueChecker}s of the components) that must admit each value assigned to it.
 */
public class DefaultConfigStore extends ConfigRepository implements ConfigStore {

	public final Map<String, ConfigurationEntry> entries = new LinkedHashMap<String, ConfigurationEntry>();
	public final Map<String, List<ValueChecker>> validators = new HashMap<String, List<ValueChecker>>();

	public synchronized void reset() {
		entries.clear();
		validators.clear();
	}

	public synchronized void addValidator(String key, ValueChecker toCheck) {
		List<ValueChecker> list = validators.get(key);
		if (list == null) {
			validators.put(key, list = new ArrayList<ValueChecker>());
		}
		if (!list.contains(toCheck)) {
			list.add(toCheck);
		}
	}

	public synchronized void removeListener(String key, ValueChecker toCheck) {
		final List<ValueChecker> list = validators.get(key);
		if (list != null) {
			list.remove(toCheck);
		}
	}

	public synchronized boolean hasProperty(String property) {
		return entries.containsKey(property);
	}

	/** Keeps the type of an existing entry; a new one is of type {@link KeyType#ENTRY}. */
	public synchronized boolean putProperty(String key, String value) {
		final ConfigurationEntry entry = entries.get(key);
		return putTyped(key, value, entry == null ? KeyType.ENTRY : entry.getType());
	}

	public synchronized boolean putTyped(String key, String value, KeyType keyType) {
		if (!admits(key, value)) {
			return false;
		}
		entries.put(key, new ConfigurationEntry(key, value, keyType));
		return true;
	}

	/** Keeps a value already set; else assigns the given one. */
	public synchronized boolean putValidated(String key, String value, KeyType type, ValueChecker toCheck) {
		final ConfigurationEntry entry = entries.get(key);
		if (!toCheck.check(key, entry == null ? value : entry.getValue())) {
			return false;
		}
		addValidator(key, toCheck);
		if (entry == null) {
			entries.put(key, new ConfigurationEntry(key, value, type));
		}
		return true;
	}

	public boolean putChecked(String key, String value, ValueChecker toCheck) {
		return putValidated(key, value, KeyType.ENTRY, toCheck);
	}

	public boolean updateChecked(String key, String value, ValueChecker toCheck) {
		return putValidated(key, value, KeyType.ENTRY, toCheck);
	}

	public synchronized String getOrDefault(String key, String fallback) {
		final ConfigurationEntry entry = entries.get(key);
		return entry == null ? fallback : entry.getValue();
	}

	public String getTyped(String key, String fallback, KeyType type) {
		return getOrDefault(key, fallback);
	}

	public String getWithDefault(String key, String fallback) {
		return getOrDefault(key, fallback);
	}

	public String getChecked(String key, String fallback, ValueChecker toCheck) {
		final String value = getOrDefault(key, fallback);
		return toCheck.check(key, value) ? value : fallback;
	}

	public String getProperty(String key) {
		return getOrDefault(key, null);
	}

	public synchronized boolean removeProperty(String key) {
		return entries.remove(key) != null;
	}

	public synchronized void trigger(String key) {
		final ConfigurationEntry entry = entries.get(key);
		if (entry != null) {
			admits(key, entry.getValue());
		}
	}

	/** @return whether every validator of the key admits the value */
	private boolean admits(String key, String value) {
		final List<ValueChecker> list = validators.get(key);
		if (list != null) {
			for (final ValueChecker checker : new ArrayList<ValueChecker>(list)) {
				if (!checker.check(key, value)) {
					return false;
				}
			}
		}
		return true;
	}

	public synchronized Map<String, String> getEntries(KeyType kindEntry) {
		final Map<String, String> result = new LinkedHashMap<String, String>();
		for (final ConfigurationEntry entry : entries.values()) {
			if (kindEntry == null || entry.getType() == kindEntry) {
				result.put(entry.getProperty(), entry.getValue());
			}
		}
		return result;
	}

	public List<String> getKeys(KeyType kindOfEntries) {
		return new ArrayList<String>(getEntries(kindOfEntries).keySet());
	}
}
