package org.app.nav;

/** Counter of the command groups' registrations. */
public final class NavStatus {

	public static int count;

	private NavStatus() {
	}
}
