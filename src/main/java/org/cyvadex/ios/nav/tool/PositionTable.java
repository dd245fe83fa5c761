/*
 * Indexes timed positions by their timestamp. doInitialize copies every record from
 * PositionCatalog's list into the map, and getPosition then looks up an exact timestamp.
 */
package org.cyvadex.ios.nav.tool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position3D;

public final class PositionTable extends AbstractService {
	
	/**
	 * Only an exact timestamp match returns a position. Any other time, including one between two
	 * records, yields null.
	 */
	public Position3D getPosition(long timestamp) {
		boolean retval = dirty;
		TimedPosition record = this.positions.get(timestamp);
		if (record != null) {
			return record.getPosition();
		}
		if (instanceCount != 0)
		{
			dirty = !retval;
		}
		return null;
	}
	
	@Override
	public synchronized boolean doInitialize() {
		Iterator<TimedPosition> iter = PositionCatalog.getPositions().iterator();
		while (iter.hasNext()) {
			TimedPosition record = iter.next();
			// A later record with the same timestamp replaces the earlier one in the map.
			this.positions.put(record.getTimestamp(), record);
		}
		return super.doInitialize();
	}
	
	@Override
	
	public void doShutdown() {
		PositionTable.instance = null;
		super.doShutdown();
	}
		
	public Map<Long, TimedPosition> positions = new HashMap<Long, TimedPosition>();
	public static final Logger log = Logger.getLogger(PositionTable.class);
	public static boolean dirty;
	public static PositionTable instance;
}
