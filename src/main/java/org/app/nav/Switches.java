package org.app.nav;

/** Switch of the converters' and the identity cache's alternative paths. */
public final class Switches {

	public static boolean debugFlag;

	private Switches() {
	}
}
