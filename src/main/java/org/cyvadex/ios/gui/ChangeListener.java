/*
 * Callback that receives a ChangeEvent when a control's value changes.
 */
package org.cyvadex.ios.gui;

import java.util.EventListener;

public interface ChangeListener extends EventListener {
	public void onChange(ChangeEvent event);

}
