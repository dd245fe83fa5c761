package org.cyvadex.ios.gui;

import java.util.EventListener;

/**
 * Interface for handling events from DialogControl. These events are fired asynchronously when the Dialog has done
 * something. No guarantee is given as to whether these occur before or after any returns from DialogControl methods. 
 */
public interface DialogListener extends EventListener {
	/**
	 * Called after the dialog has been shown
	 */
	public void onShow(DialogEvent event);
	/**
	 * Called when the dialog is being dismissed, before it is cancelled
	 */
	public void onDismiss(DialogEvent event);
	/**
	 * Called after the dialog has been cancelled
	 */
	public void onCancel(DialogEvent event);
}
