package org.cyvadex.ios.nav.data;

import org.cyvadex.ios.common.data.DataStore;

/**
 * The data class the data records hold their values in.
 */
public final class DataClassInfo {

	public static String current() {
		return DataStore.getInstance().getDataClass(Data.keyName);
	}
}
