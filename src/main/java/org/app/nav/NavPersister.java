package org.app.nav;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.startup.RefCountedStartable;

/**
 * Keeps the records of the navigation components attached to it; a component is detached before it stops.
 */
public class NavPersister extends RefCountedStartable implements RouteListener {

	public final List<NavBase> attached = new ArrayList<NavBase>();
	public final List<NavRecord> records = new ArrayList<NavRecord>();

	public synchronized void attach(NavBase base) {
		attached.add(base);
	}

	public synchronized void detach(NavBase base) {
		attached.remove(base);
	}

	@Override
	public synchronized void handle(NavRecord record) {
		records.add(record);
	}
}
