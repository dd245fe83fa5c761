package org.cyvadex.ios.nav.data;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.data.ContentKey;
import org.cyvadex.ios.common.data.DataStore;
import org.cyvadex.ios.common.data.KeyTypeMismatchException;

/** The keys under which a device writes its label and index into the data it gives. */
public final class DataKeys {

	public static ContentKey label, index;

	static {
		try {
			label = DataStore.getInstance().createKey("label", Data.keyName);
			index = DataStore.getInstance().createKey("index", Data.keyName);
		} catch (KeyTypeMismatchException e) {
			Logger.getLogger(DataKeys.class).fatal(e.getMessage(), e);
		}
	}

	private DataKeys() {
	}

	public static ContentKey labelKey() {
		return label;
	}

	public static ContentKey indexKey() {
		return index;
	}
}
