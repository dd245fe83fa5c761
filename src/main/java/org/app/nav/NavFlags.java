package org.app.nav;

/**
 * Opaque flag of the navigation records; false.
 */
public final class NavFlags {
	public static boolean active;
}
