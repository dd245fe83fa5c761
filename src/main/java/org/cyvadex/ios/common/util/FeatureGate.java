package org.cyvadex.ios.common.util;

/** Switches of optional behaviour: the reflective class lookup and the alternative device set-up. */
public final class FeatureGate {
	public static boolean enabled;
	public static boolean active;

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isActive() {
		return active;
	}
}
