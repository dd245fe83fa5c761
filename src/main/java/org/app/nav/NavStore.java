package org.app.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.startup.AbstractService;

/** Links the position sources to the named stores (e.g. a fingerprint store) they feed. */
public class NavStore extends AbstractService {

	public final Map<String, List<Object>> links = new HashMap<String, List<Object>>();

	public synchronized boolean addLink(Object source, String name) {
		List<Object> list = links.get(name);
		if (list == null) {
			links.put(name, list = new ArrayList<Object>());
		}
		return !list.contains(source) && list.add(source);
	}

	public synchronized boolean removeLink(Object source, String name) {
		final List<Object> list = links.get(name);
		return list != null && list.remove(source);
	}
}
