/*
 * Base event that holds a source object and an integer event type code for subclasses.
 */
package org.cyvadex.ios.gui;

import java.util.EventObject;

public abstract class ControlEvent extends EventObject {
	public static final long serialVersionUID = 1L;
	public int eventType;
	public ControlEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}
}
