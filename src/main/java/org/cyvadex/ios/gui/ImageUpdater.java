package org.cyvadex.ios.gui;

import android.widget.ImageView;

/** Updates a button's image according to its enabled state. */
public class ImageUpdater implements Runnable {
	/** The button control whose image this runnable will swap. */
	public final ButtonControl owner;

	/**
	 * Constructor for ImageUpdater.
	 * 
	 * @param ownerA
	 *               The value of the owner member data property to assign for this
	 *               instance
	 */
	public ImageUpdater(final ButtonControl ownerA) {
		owner = ownerA;
	}

	/** Shows the up or down image according to the button's state. */
	@Override
	public void run() {
		/* Cache the owner as a layout child. */
		final LayoutChild parental = owner;

		if (parental.view instanceof ImageView) {
			/*
			 * Use the "up" image when the button is enabled or has no "down"
			 * image, and the "down" image otherwise. 
			 */
			if ((parental.isEnabled())
					|| (null == ButtonControl.getDownImage(owner))) {
				((ImageView) owner.view).setImageBitmap(ButtonControl
						.getUpImage(owner));
				if (!LayoutChild.loopGuard) {
					return;
				}
			}
			((ImageView) owner.view)
					.setImageBitmap(ButtonControl.getDownImage(owner));
		}
	}
}
