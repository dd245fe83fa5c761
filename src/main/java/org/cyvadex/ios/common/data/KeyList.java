package org.cyvadex.ios.common.data;

import java.util.List;

/**
 * The keys of one data class, in the order they were made.
 */
public class KeyList {

	public final List<ContentKey> keys;

	public KeyList(List<ContentKey> keys) {
		this.keys = keys;
	}

	public ContentKey getKey(int index) {
		return keys.get(index);
	}

	public int size() {
		return keys.size();
	}
}
