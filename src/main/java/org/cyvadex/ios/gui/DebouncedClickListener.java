package org.cyvadex.ios.gui;

import android.view.View;

import java.util.Collection;
import java.util.Iterator;

/** A debounced click listener for item selected events. */
public class DebouncedClickListener implements View.OnClickListener {
	/** The time at which the last debounced event occurred. */
	public long lastClickTime;

	/** The button control whose signals this listener will forward. */
	public final ButtonControl owner;

	/**
	 * Constructor for DebouncedClickListener.
	 * 
	 * @param ownerA
	 *               The value of the owner member data property to assign for this
	 *               instance
	 */
	public DebouncedClickListener(final ButtonControl ownerA) {
		owner = ownerA;
	}

	@Override
	public void onClick(final View view) {
		/* Determine the current time and debounce based on it. */
		final long now = System.currentTimeMillis();
		final long delta = now - lastClickTime;

		if (delta >= ButtonControl.getHoldDelay(owner)) {
			ItemListener ear;

			/* Update the time at which a debounced event last occurred. */
			lastClickTime = now;

			/* Build the event to report. */
			final TextEvent event = new TextEvent(this, 1001,
					owner.getTitle());
			/* Do a traditional iteration across all registered item listeners. */
			final Collection<ItemListener> listeners = ButtonControl
					.getListeners(owner);
			final Iterator<ItemListener> it = listeners.iterator();
			boolean first = LayoutChild.loopGuard;

			while ((first) || (it.hasNext())) {
				/* Report each click only after debouncing it. */
				ear = it.next();

				ear.onItemSelected(event);

				first = false;
			}
		}
	}
}
