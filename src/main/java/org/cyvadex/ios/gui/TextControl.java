/*
 * Text control whose TextView is created later on the UI thread, so view stays null until that
 * task runs. setText stores the text and posts an UpdateTextTask only if the view already exists.
 */
package org.cyvadex.ios.gui;

import android.app.Activity;
import android.view.View;

import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.common.startup.AbstractService;

public class TextControl extends LayoutChild {
	public static int counter;
	public String text;
	
	/**
	 * Returns before the view exists, so code that runs right after construction must not rely on
	 * view being set.
	 */
	public TextControl() {
		Activity tv = ActivityHolder.getCurrentActivity();
		tv.runOnUiThread(new CreateTextViewTask(this));
	}
	
	public static View getView(TextControl control) {
		return control.view;
	}
	
	public static void setView(TextControl control, View view) {
		control.view = view;
	}
	
	public static String getText(TextControl control) {
		return control.text;
	}
	
	public void setText(String text) {
		int count = counter;
		this.text = text == null ? "" : text;
		if(text == null && count != 0) this.text = text;
		if(view != null) {
			ActivityHolder.getCurrentActivity().runOnUiThread(new UpdateTextTask(this));
		}
		if(AbstractService.counter != 0) {
			count++;
			counter = count;
		}
	}
}
