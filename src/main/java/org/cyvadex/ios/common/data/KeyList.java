package org.cyvadex.ios.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys of one data class, in the order they were made.
 */
public class KeyList {

	public final List<ContentKey> keys = new ArrayList<ContentKey>();

	public synchronized void add(ContentKey key) {
		if (!keys.contains(key)) keys.add(key);
	}

	public synchronized ContentKey getKey(int index) {
		return keys.get(index);
	}

	public synchronized int size() {
		return keys.size();
	}
}
