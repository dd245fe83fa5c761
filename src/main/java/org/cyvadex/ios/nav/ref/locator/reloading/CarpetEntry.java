/*
 * Holds one carpet with its row and column indices and a level, plus static getters that read the
 * row index and carpet of a given entry.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import org.cyvadex.ios.nav.ref.Carpet;

public class CarpetEntry {
	public short rowIndex;
	public short colIndex;
	public Carpet carpet;
	/**
	 * The default of 100 is always overwritten by the constructor's priority argument.
	 */
	public short level = 100;

	public final ReloadingCubeLocator owner;

	public CarpetEntry(
		ReloadingCubeLocator locator,
		Carpet carpet,
		short rowIndex,
		short colIndex,
		short priority
	) {
		owner = locator;
		this.carpet = carpet;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.level = priority;

	}
	
	public static short getRowIndex(CarpetEntry entry){
		return entry.rowIndex;
	}
	
	public static Carpet getCarpet(CarpetEntry entry){
		return entry.carpet;
	}
}
