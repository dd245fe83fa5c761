/*
 * Holds static collections shared across services. PositionTable reads the positions list through
 * getPositions only when it initializes, so records added later are not indexed there.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.startup.AbstractService;
import org.app.nav.NavigationUtils;

/**
 * shared catalog of entries, state markers and positions
 * 
 
 */
public final class PositionCatalog extends AbstractService {
	public static List<StateMarker> sources = new ArrayList<StateMarker>();
	public final static long serialVersionUID = 1L;
	/**
	 * Returns the list itself, so changes made through it are seen by every caller.
	 */
	public static List<TimedPosition> getPositions() {
		return positions;
	}
	public static boolean ready = false;
	public static Map<Long, NavigationUtils> entriesById = new HashMap<Long, NavigationUtils>();
	public static List<TimedPosition> positions = new ArrayList<TimedPosition>();
}
