package org.cyvadex.ios.nav.model.location;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.base.LongLocationId;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * The root of the location tree: its children are the loaded sites.
 */
public class RootLocation extends Location {

	public static final long serialVersionUID = 1L;

	public static RootLocation instance;

	public static synchronized RootLocation getInstance() {
		if (instance == null) {
			instance = new RootLocation();
		}
		return instance;
	}

	/** Adds a site (or another top location) to the model. */
	public boolean add(Location location) {
		return addChild(location);
	}

	/** The location of the position in the first loaded site that holds it, or null (the root has no shape). */
	@Override
	public Entity locateAt(Position3D position) {
		Entity found = null;
		Entity[] sites = getChildren();
		for (int i = 0; i < sites.length && found == null; i++) {
			found = sites[i].locateAt(position);
		}
		return found;
	}

	/** The loaded sites. */
	public Entity[] getEntities() {
		return getChildren();
	}

	/** The top location of that name, or null. */
	public Entity find(String name) {
		return getChildByName(name);
	}

	/** The location of that long id (site first), or null. */
	public Location findLocation(LongLocationId id) {
		return (Location) id.resolveEntity();
	}

	/** The first loaded site, or the default site when none is loaded. */
	public Site getSite() {
		Entity[] sites = getChildren();
		for (int i = 0; i < sites.length; i++) {
			if (sites[i] instanceof Site) return (Site) sites[i];
		}
		return Site.getDefault();
	}

	public Site getDefaultSite() {
		return Site.getDefault();
	}

	public Site getDefaultLocation() {
		return Site.getDefault();
	}

	public Site getOrigin() {
		return Site.getDefault();
	}

	public Site getReferenceFrame() {
		return Site.getDefault();
	}

	public Site getPosition() {
		return Site.getDefault();
	}

	public Site currentPosition() {
		return getSite();
	}
}
