/*
 * Static text control that builds a TextView on the current activity with the given text and uses
 * it as its view.
 */
package org.cyvadex.ios.gui;

import android.content.Context;
import android.widget.TextView;

import org.cyvadex.ios.common.os.android.ActivityHolder;

public class LabelControl extends LayoutChild {
	public TextView label;
	
	public LabelControl(String text) {
		Context context = ActivityHolder.getCurrentActivity();
		label = new TextView(context);
		label.setText(text);
		view = label;
	}
}
