package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A known position (e.g. a named place the user is at) handed to the locators to seed their samples.
 */
public final class NameRequest extends TimedRecord {

	public final Position3D position;

	public NameRequest(Position3D position) {
		this.position = position;
	}

	public Position3D getPosition() {
		return position;
	}

	public String toString() {
		return getStartMillis() + " " + position + "\n";
	}
}
