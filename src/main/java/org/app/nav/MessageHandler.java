package org.app.nav;

/** Whether the dump command goes on to the record after logging a plain line. */
public final class MessageHandler {

	public static boolean enabled;

	private MessageHandler() {
	}
}
