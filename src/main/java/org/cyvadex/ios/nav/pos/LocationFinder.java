/*
 * Finds the PositionTransform stored for a content key at a location, first at the location itself
 * and then walking up through its parents toward the root. When no ancestor result is returned, it
 * builds a transform from the location's bounding box, measured relative to the root's origin, and
 * tags it with the starting location.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.util.PositionTransform;
import org.cyvadex.ios.nav.util.Vector2;

public final class LocationFinder {

	public static boolean fallbackEnabled = false;

	public static PositionTransform findFragment(Location l,
			ContentKey key) {
		boolean fallback = fallbackEnabled;

		if (l == null && key == null) {
			return null;
		}
		// baseline
		Location ancestor = l;

		PositionTransform transform = (PositionTransform) ModelGlobals.contentStore
				.lookup(ancestor, key);

		if (transform != null) {
			transform.setLocation(ancestor);
			return transform;
		}
		// Its not at baseline
		ancestor = l;

		// Each step moves to the parent before the lookup. Starting from a room under a floor
		// under the root, it checks the floor, then the root, then stops. If l is the root itself,
		// the loop body never runs.
		while (ancestor != ModelGlobals.rootLocation) {
			ancestor = (Location) ancestor.getParent();

			transform = (PositionTransform) ModelGlobals.contentStore.lookup(
					ancestor, key);

			if (transform != null) {
				transform.setLocation(ancestor);

				// With fallbackEnabled false, the first ancestor match is returned, tagged with
				// that ancestor rather than with l.
				if (!fallback) {
					// NOT AUTOMATIC FALLBACK!
					return transform;
				} else {
					// just break and continue
					break;
				}
			}
		}
		// Nothing found: build a transform from the location's bounds
		Position2D mlm = l.getShape().bounds().getPositionMax().relativeTo(
				new Position2D(ModelGlobals.rootLocation.getOrigin()));
		Position2D bl = l.getShape().bounds().getPositionMin().relativeTo(
				new Position2D(ModelGlobals.rootLocation.getOrigin()));
		Vector2 r1 = new Vector2(bl.x, bl.y);
		Vector2 r2 = new Vector2(0f, 0f);
		// The last two arguments are the extents, max minus min: bounds from (2,3) to (10,7) give
		// 8 and 4, with (2,3) as the first vector.
		transform = new PositionTransform(r1, r2, 0f, mlm.x - bl.x, mlm.y - bl.y);
		// Set location, and call it good!
		transform.setLocation(l);
		return transform;
	}

}
