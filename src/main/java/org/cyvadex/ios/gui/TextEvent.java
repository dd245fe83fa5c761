/*
 * Control event that carries text, an integer code and a long duration. The shorter constructors
 * set duration to 0, and the three-argument one also sets code to 0.
 */
package org.cyvadex.ios.gui;

import org.cyvadex.ios.common.startup.AbstractService;

public class TextEvent extends ControlEvent {
	public String text;
	public int code;
	public long duration;
	public static final long serialVersionUID = -7671078796273832149L;

	public TextEvent(Object source, int eventType, String text) {
		this(source, eventType, text, 0);
	}
	
	/**
	 * Passes on a duration of 0 with the given code.
	 */
	public TextEvent(Object source, int eventType, String text, int code) {
		this(source, eventType, text, 0, code);
	}
	
	public TextEvent(Object source, int eventType, String text, long duration, int code) {
		super(source, eventType);
		int count = DialogEvent.counter;
		this.text = text;
		this.duration = duration;
		this.code = code;
		if(count != 0) AbstractService.counter++;
	}

	public String getText() {
		return text;
	}
}
