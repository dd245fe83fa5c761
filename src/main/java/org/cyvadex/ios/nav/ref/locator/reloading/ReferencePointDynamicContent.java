/*
 * Switches content type by time: outside [startTime, endTime), initialize sets ContentType to
 * superSpezContentType before the parent's initialize.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.Serializable;

import org.cyvadex.ios.nav.model.location.Location;

public class ReferencePointDynamicContent extends ReferencePointContent implements Serializable {
	public static final long serialVersionUID = 1L;
	public long startTime, endTime;
	public String superSpezContentType;
	
	@Override
	public void initialize(Location l, ContentCube oldHome) {
		// overridden just to determine the actual contentType
		long time = System.currentTimeMillis();
		if (time < startTime || time >= endTime) {
			this.ContentType = superSpezContentType;
		}
		super.initialize(l, oldHome);
	}
	
	/**
	 * Passes a null location. Times start at 0, so any current time is at or past endTime and the
	 * switch applies.
	 */
	protected ReferencePointDynamicContent() {
		super(null);
	}
	
}
