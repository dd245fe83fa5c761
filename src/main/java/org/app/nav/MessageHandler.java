package org.app.nav;

/** Read by the dump command after logging a plain line; either way it answers and ends there. */
public final class MessageHandler {

	public static boolean enabled;

	private MessageHandler() {
	}
}
