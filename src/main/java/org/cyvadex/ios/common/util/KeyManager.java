package org.cyvadex.ios.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyvadex.ios.common.data.KeyEntry;

/**
 * The activation key store the Activator opens and activates keys from. Keys are installed by the maker's
 * provisioning, which this build does not have: the store holds no key, so opening and activating refuse and the
 * licence check stays in force.
 */
public class KeyManager {

	private final List<KeyEntry> keys = new ArrayList<KeyEntry>();
	public KeyEntry active;
	public boolean initialized;

	public boolean initialize() {
		initialized = true;
		return true;
	}

	public void shutdown() {
		active = null;
		initialized = false;
	}

	public List<KeyEntry> getKeys() {
		return Collections.unmodifiableList(keys);
	}

	public boolean isActive() {
		return active != null;
	}

	public String getActiveKey() {
		return active == null ? null : active.getId();
	}

	/** Opens the store under the given key: only a key the store holds opens it. */
	public boolean open(String key) {
		for (KeyEntry entry : keys)
			if (entry.getId().equals(key))
				return initialized;
		return false;
	}

	public boolean activate(KeyEntry entry) {
		if (!initialized || !keys.contains(entry))
			return false;
		active = entry;
		return true;
	}

	public boolean close(String key) {
		if (active == null || !active.getId().equals(key))
			return false;
		active = null;
		return true;
	}
}
