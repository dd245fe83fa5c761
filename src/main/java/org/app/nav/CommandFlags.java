package org.app.nav;

/** Whether a record command goes on to its transfer after logging the record alone. */
public final class CommandFlags {

	public static boolean active;

	private CommandFlags() {
	}
}
