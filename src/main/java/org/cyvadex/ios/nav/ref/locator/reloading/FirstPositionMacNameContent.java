package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.ref.AccessPoint;

/**
 * Content of a location that finds a station's position by its MAC address: the stations, sorted by MAC, in groups,
 * each group covering a range of addresses.
 */
public class FirstPositionMacNameContent extends TiledContentHandler {

	public static final long serialVersionUID = 1L;

	public final List<String> groupIds = new ArrayList<String>();

	public final List<ArrayList<AccessPoint>> groups = new ArrayList<ArrayList<AccessPoint>>();

	public FirstPositionMacNameContent(Location location) {
		super(location);
	}

	/** Adds a group of stations sorted by MAC address; a group of the same id is replaced. */
	public synchronized void addGroup(String id, ArrayList<AccessPoint> points) {
		int index = groupIds.indexOf(id);
		if (index < 0) {
			groupIds.add(id);
			groups.add(points);
		} else {
			groups.set(index, points);
		}
	}

	/** The stations of the group of the given index. */
	public synchronized List<AccessPoint> getPoints(long index) {
		return groups.get((int) index);
	}

	/** One entry a group: its first MAC address, the address after its last one and the group's index. */
	public synchronized long[][] getRanges() {
		List<long[]> ranges = new ArrayList<long[]>();
		for (int i = 0; i < groups.size(); i++) {
			List<AccessPoint> group = groups.get(i);
			if (!group.isEmpty()) {
				ranges.add(new long[] { group.get(0).getMac(), group.get(group.size() - 1).getMac() + 1, i });
			}
		}
		return ranges.toArray(new long[ranges.size()][]);
	}
}
