/*
 * UI-thread task that copies the owner's current text into its view, which must be a TextView.
 */
package org.cyvadex.ios.gui;

import android.widget.TextView;

public class UpdateTextTask implements Runnable {
	public final TextControl owner;
	public UpdateTextTask(TextControl owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		TextView tv = (TextView)owner.view;
		tv.setText(owner.text);
	}		
}
