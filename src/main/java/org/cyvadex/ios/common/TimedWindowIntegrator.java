package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.AbstractService;

/** The motion modules' sample window of the run levels: a component holding the sample limit it is made with. */
public class TimedWindowIntegrator extends AbstractService {

	public final int window;

	public TimedWindowIntegrator(int window) {
		this.window = window;
	}
}
