package org.cyvadex.ios.nav.data;

/**
 * Names the data class whose keys a data record lists: the one made or chosen last.
 */
public class DataClassInfo {

	public static DataClassInfo current = new DataClassInfo("");

	public final String name;

	public DataClassInfo(String name) {
		this.name = name;
		current = this;
	}

	public static DataClassInfo current() {
		return current;
	}
}
