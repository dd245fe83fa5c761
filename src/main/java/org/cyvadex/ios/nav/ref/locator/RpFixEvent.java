package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A position fix from the reference points with its error (sigma, in the site's units).
 */
public final class RpFixEvent extends TimedRecord {

	public final Position3D position;
	public final float sigma;

	public RpFixEvent(Position3D position, Float sigma) {
		this.position = position;
		this.sigma = sigma;
	}

	public Position3D getPosition() {
		return position;
	}

	public float getSigma() {
		return sigma;
	}

	public String toString() {
		return getStartMillis() + " " + position + " " + sigma + "\n";
	}
}
