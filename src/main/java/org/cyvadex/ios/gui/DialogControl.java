/*
 * Container that wraps an Android Dialog and starts hidden. It forwards show, dismiss and cancel
 * notifications to the registered DialogListeners in the order they were added. setVisible records
 * the new state and leaves the real show or cancel to a DialogShowTask on the UI thread, which
 * calls the fire methods.
 */
package org.cyvadex.ios.gui;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyvadex.ios.common.os.android.ActivityHolder;

public class DialogControl extends ContainerControl {
	public List<DialogListener> listeners = new ArrayList<DialogListener>();
	public Dialog dialog;
	
	public DialogControl() {
		visible = false;
	}
	
	public void fireShow(DialogEvent e) {
		if(listeners.size() > 0) 
			for(Iterator<DialogListener> it = listeners.iterator(); it.hasNext();) {
				it.next().onShow(e);
			}
	}

	public void fireDismiss(DialogEvent e) {
		if(listeners.size() > 0) 
			for(Iterator<DialogListener> it = listeners.iterator(); it.hasNext();) {
				it.next().onDismiss(e);
			}
	}

	public void fireCancel(DialogEvent e) {
		if(listeners.size() > 0) 
			for(Iterator<DialogListener> it = listeners.iterator(); it.hasNext();) {
				it.next().onCancel(e);
			}
	}
	
	@Override
	public void setVisible(boolean visible) {
		// An unchanged state returns early, so repeated calls post no duplicate task.
		if(super.isVisible() == visible) return;
		super.setVisible(visible);
		Activity context = ActivityHolder.getCurrentActivity();
		context.runOnUiThread(new DialogShowTask(this, visible));
	}
	
}
