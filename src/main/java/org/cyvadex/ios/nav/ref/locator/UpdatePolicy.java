package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

public class UpdatePolicy {
	
	public final DualSourceLocator owner;

	public long lastTime;
	public float maxDistance;
	public long timeout; 
	
	public UpdatePolicy(DualSourceLocator owner) {
		this.owner = owner;
		maxDistance = 1000;
		timeout = 300000;
	}

	public void markNow() {
		lastTime = System.currentTimeMillis();
	}

	public void setMaxDistance(float val) {
		this.maxDistance = val;
	}

	public void setTimeout(long val) {
		this.timeout = val;
	}
	
	public boolean shouldUpdate(Position3D previous, Position3D current) {
		if (previous == null || !previous.valid) {
			// no previous or an invalid previous position
			return true;
		}
		if (current != null && !current.valid) {
			// an invalid position is not compared
			return true;
		}
		if (System.currentTimeMillis() - lastTime <= timeout) {
			// still within the time threshold
			return true;
		}
		// a second position that is not too far from the previous one
		return current != null && !(previous.distanceTo(current) > maxDistance);
	}
}
