/*
 * Change event that carries the new value and its index; ListControl.notifyChanged passes one to
 * each registered ChangeListener.
 */
package org.cyvadex.ios.gui;

import org.cyvadex.ios.common.startup.AbstractService;

public class ChangeEvent extends ControlEvent {
	public Object value;
	public int index;
	public static final long serialVersionUID = -608708132447206933L;

	public ChangeEvent(ViewMarker source, int eventType, Object value, int index) {
		super(source, eventType);
		int count = DialogEvent.counter;
		this.value = value;
		this.index = index;
		if(AbstractService.counter != 0) {
			count++;
			DialogEvent.counter = count;
		}
	}
}
