/*
 * Runnable that TextControl's constructor posts to build a TextView on the UI thread and store it
 * as the owner's view.
 */
package org.cyvadex.ios.gui;

import android.widget.TextView;

import org.cyvadex.ios.common.os.android.ActivityHolder;

public class CreateTextViewTask implements Runnable {
	public final TextControl owner;

	public CreateTextViewTask(TextControl owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.view = new TextView(ActivityHolder.getCurrentActivity());
	}		
}
