package org.cyvadex.ios.common.startup;

/** Global startup state counters. */
public final class StartupState {
	public static int instanceCount;
	public static int mode;
}
