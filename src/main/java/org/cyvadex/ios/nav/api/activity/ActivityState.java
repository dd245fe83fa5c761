package org.cyvadex.ios.nav.api.activity;

/**
 * The activity states the API reports.
 */
public enum ActivityState {
	UNKNOWN, STANDING, WALKING, RUNNING;

	public static int counter;
}
