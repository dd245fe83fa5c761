package org.app.nav;

/**
 * Opaque counter of the record dispatcher; zero.
 */
public final class DispatchState {
	public static int count;
}
