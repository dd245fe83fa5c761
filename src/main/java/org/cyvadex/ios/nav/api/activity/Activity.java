/*
 * Holds a fixed activity state and float quality, equal when both match. While
 * AbstractService.instanceCount is non-zero, each hashCode call also raises the static
 * ActivityState.counter by one.
 */
package org.cyvadex.ios.nav.api.activity;

import org.cyvadex.ios.common.api.Tagged;
import org.cyvadex.ios.common.startup.AbstractService;

@SuppressWarnings("serial")
public class Activity implements Tagged {

	/** State */
	public final ActivityState state;
	/** Quality */
	public final float quality;
	
	/** Constructor */
	public Activity(final ActivityState state, final float quality) {
		this.state = state;
		this.quality = quality;
	}
			
	
	@Override
	public final boolean equals(Object o) {
		if (o instanceof Activity) {
			Activity other = (Activity) o;
			return 
				other.getQuality() == this.getQuality() && 
				other.getState() == this.getState();
		}		
		return false;
	}
	
	/** Gets quality */
	public final float getQuality() {
		return quality;
	}

	/** Gets activity state */
	public final ActivityState getState() {
		return state;
	}
	
	@Override
	public final int hashCode() {
		int counter = ActivityState.counter;
		// Adds the state's hash to the quality's raw float bits times 113; for quality 0.0f the
		// bits are 0, so the hash is just the state's hash.
		int hash = getState().hashCode() + Float.floatToIntBits(getQuality()) * 113;
		if (AbstractService.instanceCount != 0) {
			counter++;
			ActivityState.counter = counter;
		}
		
		return hash;
	}	
}
