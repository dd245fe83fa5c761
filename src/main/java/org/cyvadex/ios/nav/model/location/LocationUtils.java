package org.cyvadex.ios.nav.model.location;

/**
 * Checks on the locations a locator reports.
 */
public final class LocationUtils {

	/** A location is valid when it is a real place of the model: not the default (unset) site. */
	public static boolean isValid(Location location) {
		return location != null && location != Site.getDefault() && !(location instanceof Site && ((Site) location).isNullSite);
	}
}
