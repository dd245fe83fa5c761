package org.cyvadex.ios.nav.ref;

import java.util.ArrayList;
import java.util.List;

/**
 * The carpets (fingerprint tiles) currently loaded around the position: the reloading locators hand in the carpets
 * they load and drop the points of the tiles they evict; the remaining points form the active carpet.
 */
public final class CubeReference {

	public static CubeReference instance;

	public final List<Carpet> carpets = new ArrayList<Carpet>();

	/** The points and stations of the loaded carpets. */
	public Carpet active = new Carpet();

	public static synchronized CubeReference getInstance() {
		if (instance == null) {
			instance = new CubeReference();
		}
		return instance;
	}

	/** Adds freshly loaded carpets; their points count as loaded. */
	public synchronized void setCubes(Carpet[] loaded) {
		for (Carpet carpet : loaded) {
			if (carpet == null || carpets.contains(carpet)) {
				continue;
			}
			for (ReferencePoint point : carpet.points) {
				point.loaded = true;
			}
			carpets.add(carpet);
		}
		applyPositionUpdates();
	}

	/** Adds carpets that stay loaded (e.g. the whole site's points). */
	public synchronized void addCarpets(Carpet[] added) {
		setCubes(added);
	}

	/** Drops the points that are no longer loaded and rebuilds the active carpet. */
	public synchronized void applyPositionUpdates() {
		Carpet merged = new Carpet();
		for (int i = carpets.size() - 1; i >= 0; i--) {
			Carpet carpet = carpets.get(i);
			boolean anyLoaded = false;
			for (ReferencePoint point : carpet.points) {
				if (!point.loaded) {
					continue;
				}
				anyLoaded = true;
				merged.points.add(point);
				for (long mac : point.MAC) {
					merged.stations.put(mac, mac);
				}
			}
			if (!anyLoaded && !carpet.points.isEmpty()) {
				carpets.remove(i);
			}
		}
		active = merged;
	}
}
