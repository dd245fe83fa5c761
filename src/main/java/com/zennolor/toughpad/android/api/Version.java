package com.zennolor.toughpad.android.api;

/**
 * Client API version, logged beside the server version on connection.
 */
public class Version {

	/**
	 * The version of the API.
	 */	
	public static final int VERSION = 1;
	
}
