package org.app.nav;

/** Read by the record commands after logging the record alone; either way they answer and end there. */
public final class CommandFlags {

	public static boolean active;

	private CommandFlags() {
	}
}
