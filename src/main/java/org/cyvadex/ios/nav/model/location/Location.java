package org.cyvadex.ios.nav.model.location;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.base.LongLocationId;

/**
 * A node of the location tree of the model (building, floor, room, ...): an Entity with a
 * shape in the frame of its site.
 */
public class Location extends Entity {

	public static final long serialVersionUID = 1L;

	public Location() {
	}

	public Location(String shortLocationName) {
		this.shortLocationName = shortLocationName;
	}

	public LongLocationId getId() {
		return getLocationId();
	}

	public String getName() {
		return shortLocationName;
	}

	public Site getSite() {
		return site;
	}
}
