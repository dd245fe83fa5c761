package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.common.Clock;
import org.cyvadex.ios.nav.model.location.RootLocation;
import org.cyvadex.ios.nav.model.location.Site;

/**
 * The locators' view of the model: the root of the location tree, the site they work in and the model clock.
 */
public class LocationRing {

	public static RootLocation getRoot() {
		return ModelGlobals.rootLocation;
	}

	/** The site of the model (the default site while none is loaded). */
	public static Site getSite() {
		return ModelGlobals.rootLocation.getSite();
	}

	public static Site getRing() {
		return getSite();
	}

	public static Site getReferencePosition() {
		return getSite();
	}

	public static long currentTime() {
		return Clock.now();
	}
}
