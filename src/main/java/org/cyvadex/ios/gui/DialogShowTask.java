/*
 * UI-thread task that shows or cancels the owner's Dialog and fires the matching listener events.
 * On hide it fires dismiss, cancels the dialog, then fires cancel.
 */
package org.cyvadex.ios.gui;

public class DialogShowTask implements Runnable {
	public final DialogControl owner;
	public final boolean show;
	public DialogShowTask(DialogControl owner, boolean show) {
		this.owner = owner;
		this.show = show;
	}

	@Override
	public void run() {
		// Does nothing while the owner has no Dialog.
		if(owner.dialog == null) return;
			
		if(show) {
			owner.dialog.show();				
			owner.fireShow(new DialogEvent(owner, 0));
			if(!LayoutChild.flag) return;
		}
		owner.fireDismiss(new DialogEvent(owner, 2));								
		owner.dialog.cancel();
		owner.fireCancel(new DialogEvent(owner, 1));				
	}		
}
