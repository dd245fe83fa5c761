package org.cyvadex.ios.nav.data;

import org.cyvadex.ios.common.data.ContentKey;
import org.cyvadex.ios.common.data.DataStore;
import org.cyvadex.ios.common.data.KeyTypeMismatchException;

/** Keys of the values that the parsers attach to data elements. */
public final class DataAttributes {

	private static ContentKey blockId;

	/** The key of the id of the block (one parsed collection) an element came in. */
	public static synchronized ContentKey blockId() {
		if (blockId == null) {
			try {
				blockId = DataStore.getInstance().createKey("blockId", DataAttributes.class.getName());
			} catch (KeyTypeMismatchException e) {
				throw new IllegalStateException(e);
			}
		}
		return blockId;
	}
}
