/*
 * Callback that receives a TextEvent when an item is selected.
 */
package org.cyvadex.ios.gui;

import java.util.EventListener;

public interface ItemListener extends EventListener {
	public void onItemSelected(TextEvent event);
}
