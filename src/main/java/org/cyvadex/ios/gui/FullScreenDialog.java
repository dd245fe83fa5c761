/*
 * Dialog container whose measure reports the display size in pixels, taken from the activity
 * captured at construction. It stores that size in width and height before returning it.
 */
package org.cyvadex.ios.gui;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.cyvadex.ios.common.os.android.ActivityHolder;

public class FullScreenDialog extends DialogControl {
	public Activity activity;
	
	public FullScreenDialog() {
		super();
		activity = ActivityHolder.getCurrentActivity();
	}

	@Override
	public final Size2 measure() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		
		return new Size2(width, height);
	}
}
