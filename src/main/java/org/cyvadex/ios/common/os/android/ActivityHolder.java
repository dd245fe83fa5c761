package org.cyvadex.ios.common.os.android;

import android.app.Activity;

/** Holds the activity the GUI controls are created in; the host program sets it. */
public final class ActivityHolder {
	public static Activity currentActivity;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}
}
