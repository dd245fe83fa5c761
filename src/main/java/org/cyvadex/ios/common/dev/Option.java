package org.cyvadex.ios.common.dev;

/** How a radio link connects: as client, as server, or as client falling back to server; and over which radio. */
public final class Option {

	public final String name;

	private Option(String name) {
		this.name = name;
	}

	public static final Option client = new Option("client"), server = new Option("server"),
			clientOrServer = new Option("clientOrServer"), BLUETOOTH = clientOrServer;

	public String toString() {
		return name;
	}
}
