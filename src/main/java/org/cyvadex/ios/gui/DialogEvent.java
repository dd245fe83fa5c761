package org.cyvadex.ios.gui;

/** 
 * Struct class to marshall events from dialogs
 */
public class DialogEvent {
	public static int counter;
	public DialogControl dialog;
	public int type;

	/**
	 * @param dialog dialog that fired the event
	 * @param type 0 shown, 1 cancelled, 2 dismissed
	 */
	public DialogEvent(DialogControl dialog, int type) {
		this.dialog = dialog;
		this.type = type;
	}
}
