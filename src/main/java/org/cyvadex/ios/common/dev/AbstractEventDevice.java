package org.cyvadex.ios.common.dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.startup.AbstractService;

/** Base of the drivers: keeps the listeners of each opened handle. */
public abstract class AbstractEventDevice extends AbstractService implements DeviceDriver {

	public final Map<Long, List<DeviceListener>> listeners = new HashMap<Long, List<DeviceListener>>();

	public synchronized boolean attach(long handle, DeviceListener listener) {
		List<DeviceListener> list = listeners.get(handle);
		if (list == null) {
			listeners.put(handle, list = new ArrayList<DeviceListener>());
		}
		return !list.contains(listener) && list.add(listener);
	}

	public synchronized boolean detach(long handle, DeviceListener listener) {
		final List<DeviceListener> list = listeners.get(handle);
		return list != null && list.remove(listener);
	}
}
