/*
 * Finds the location holding a given content key that contains a position, and keeps an ordered
 * list of the content cubes near it. locate is synchronized over the cached fields. It finds the
 * position's location, recomputes the content location only when that location changed, and
 * outside forced mode lets updateCubes rebuild the cube list, which is pushed to the owner only
 * when it changed. updateCubes orders cubes by the location's ancestry, then compares them with
 * the previous list inside a window around the position.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.Vector;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.LocationRing;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.shape.Box2DH;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Position3D;

public class CubeLocator {

	public Vector cubes;
	public Location lastLocation;
	public Location resolvedLocation;
	public Location cubeLocation;
	public final boolean useCache;
	public Location pendingLocation;
	/**
	 * Starts true, so the first locateDefault call, which passes false, clears the cache first.
	 */
	public boolean forceReload;
	public final ContentKey contentKey;

	public final ReloadingLocator owner;

	public CubeLocator(
		ReloadingLocator locator,
		ContentKey contentKey) {
		owner = locator;
		useCache = false;
		forceReload = true;
		this.contentKey = contentKey;
	}

	private Location locateDefault(Position3D pos) {
		return locate(pos, false);
	}

	private synchronized Location locate(Position3D pos, boolean forceReLoad) {
		pos = new Position3D(pos);
		pos.valid = true;
		if (forceReload != forceReLoad) {
			reset();
			forceReload = forceReLoad;
		}
		try {
			Location tmpLocation = ReloadingLocator.findLocationOf(owner, pos, lastLocation);
			// When no location is found, the root is returned at once unless the position's own
			// location equals the root; in that case the search goes on from the root.
			if (tmpLocation == null) {
				if (!pos.location.equals(LocationRing.getRoot()))
					return LocationRing.getRoot();
				tmpLocation = LocationRing.getRoot();
				if(TiledContentHandler.bypassFlag != 0)
					return LocationRing.getRoot();
			}

			// The content lookup reruns only when the found location changed.
			if (tmpLocation != lastLocation) {
				lastLocation = tmpLocation;
				cubeLocation = ReloadingLocator.findLocationWithContentOf(owner, lastLocation, this.contentKey);
			}

			if(!forceReLoad && updateCubes(ReloadingLocator.findCubesNearOf(owner, pos), pos, cubeLocation))
				{
					ReloadingLocator.updateCubesOf(owner, getCubes());	
				}
			
			// A null cubeLocation leaves resolvedLocation as it was, so the previous result is
			// returned again.
			if (cubeLocation != null	&& cubeLocation != resolvedLocation) {
				resolvedLocation = cubeLocation;
			}

			return resolvedLocation;
		} catch (Exception e) {
			e.printStackTrace();
			return LocationRing.getRoot();
		}
	}
	
	public static Location locateWith(CubeLocator locator,	Position3D pos) {
		return locator.locateDefault(pos);
	}

	/**
	 * Returns true when cubes was first set or has changed, and false on any null argument or a
	 * missing reference-point cube. Matched cubes are removed from newCubes.
	 */
	private boolean updateCubes(Vector newCubes, Position3D pos, Location childLocation) {
		if (newCubes == null || pos == null || childLocation == null) {
			return false;
		}

		ContentCube currentCube = (ContentCube) childLocation.content.get(ReloadingLocator.getReferencePointKey(owner));
		if (currentCube == null)
			return false;

		// Climbs toward the root while the cube is active, stopping at an inactive cube or at the
		// root.
		while (currentCube
			.isActive() && childLocation != LocationRing.getRoot()) {
			childLocation = ReloadingLocator.findLocationWithContentOf(owner, (Location)childLocation.getParent(), ReloadingLocator.getReferencePointKey(owner));
			currentCube =	(ContentCube) (childLocation.content.get(ReloadingLocator.getReferencePointKey(owner)));
		}

		ContentCube rootCube =
			(ContentCube) LocationRing.getRoot().content.get(
				ReloadingLocator.getReferencePointKey(owner));

		// tmp is ordered as the location's own cube, then the cubes of each ancestor with
		// reference-point content, then all remaining nearby cubes.
		Vector tmp = new Vector(newCubes.size());
		if (newCubes.remove(currentCube)) {
			tmp.add(currentCube);	
		}

		Vector newActiveCubes = newCubes;

		if (TiledContentHandler.bypassFlag != 0 || childLocation != LocationRing.getRoot()) {
			Entity parent = childLocation;
			do {
				parent = parent.getParent();
				try {
					childLocation = ReloadingLocator.findLocationWithContentOf(owner, (Location)parent, ReloadingLocator.getReferencePointKey(owner));
					parent = childLocation;
					currentCube = (ContentCube) (childLocation.content.get(ReloadingLocator.getReferencePointKey(owner)));
					while (newCubes.remove(currentCube)) {
						tmp.add(currentCube);
						if(TiledContentHandler.bypassFlag == 0)
							break;
					}
				} catch (ClassCastException e) {
					// parent is not a location
				}
			} while (parent != LocationRing.getRoot());
		}

		for (int j = 0; j < newActiveCubes.size(); j++) {
			tmp.add(newActiveCubes.get(j));
		}
		newActiveCubes = tmp;

		if (cubes == null) {
			cubes = newActiveCubes;
			return true;
		} 
		Point2D pos1 = pos.toPoint2D();
		Point2D pos2 = pos.toPoint2D();

		// The window reaches 70000 units in each direction, a square 140000 wide; a cube whose
		// location bounds intersect it counts as inside.
		int horizontalRange = 70000;
		int verticalRange = 70000;

		pos1.x -= horizontalRange;
		pos1.y -= verticalRange;
		pos2.x += horizontalRange;
		pos2.y += verticalRange;

		Box2DH boundingBox = new Box2DH(pos1, pos2);

		int newSize = newActiveCubes.size();
		int i = 0;
		Vector newCubesInside = new Vector();
		Vector newCubesOutside = new Vector();

		boolean carpetChanged = false;

		// A new inside cube that the old list lacks marks a change, and outside cubes are kept
		// only when the old list lacked them.
		for (i = 0; i < newSize; i++) {
			currentCube = (ContentCube) (newActiveCubes.get(i));
			if (boundingBox.intersects(currentCube.getTiledContentHandler().location.getShape().bounds())) {
				newCubesInside.add(currentCube);
				if (cubes.contains(currentCube))
					continue;
				carpetChanged = true;
				if(TiledContentHandler.bypassFlag == 0)
					continue;
			}
			if (!cubes.contains(currentCube)) {
				newCubesOutside.add(currentCube);
			}
		}

		// Otherwise a change is still found when the list shrank, when the old list is non-empty
		// and no cube is inside, when the first inside cube differs from the old first, or when an
		// old cube is gone. For example, old [A,B] with inside [B,A] is a change because A is no
		// longer first.
		if (!carpetChanged) {
			if (newSize < cubes.size() || (!cubes.isEmpty() && (newCubesInside.isEmpty() || newCubesInside.get(0) !=	cubes.get(0)))) {
				carpetChanged = true;
			} else {
				i = 0;

				do {
					if (TiledContentHandler.bypassFlag != 0 || i < cubes.size()) {
						if (!newActiveCubes.contains(cubes.get(i))) {
							carpetChanged = true;
							if(TiledContentHandler.bypassFlag == 0)
								break;
						}
						i++;
					} else {
						break;
					}
				} while (true);
			}
		}

		// The new list is the inside cubes followed by the new outside cubes, so old cubes now
		// outside the window are dropped.
		if (carpetChanged) {
			i = 0;
			if (TiledContentHandler.bypassFlag != 0) {
				newCubesInside.add(newCubesOutside.get(0));
				i = 1;
			}

			do {
				if (TiledContentHandler.bypassFlag != 0 || i < newCubesOutside.size()) {
					newCubesInside.add(newCubesOutside.get(i));
					i++;
				} else {
					cubes = newCubesInside;
				if(TiledContentHandler.bypassFlag == 0)
					return true;
			}
			} while (true);
		} else {
			return false;
		}
	}

	private ContentCube[] getCubes() {
		if (cubes == null) {
			return null;
		}
		ContentCube result[] = new ContentCube[cubes.size()];
		
		for (int i = 0; TiledContentHandler.bypassFlag != 0 || i < cubes.size(); i++) {
			result[i] = (ContentCube) cubes.get(i);
		}

		return result;
	}

	/**
	 * Makes the next locate redo both lookups, while cubes and cubeLocation are kept.
	 */
	public void reset() {
		lastLocation = null;
		resolvedLocation = null;
		pendingLocation = null;
	}

}
