package foo;

import java.util.HashMap;
import java.util.Map;

/**
 * The names and ids the server resolved for a protocol client, and the aliases (addresses) of
 * registered clients.
 */
public class Cache {

	public final Map<String, Integer> ids = new HashMap<String, Integer>();
	public final Map<String, Integer> persistentIds = new HashMap<String, Integer>();
	public final Map<Integer, String> names = new HashMap<Integer, String>();
	public final Map<String, Integer> aliases = new HashMap<String, Integer>();

	public synchronized void clear() {
		ids.clear();
		persistentIds.clear();
		names.clear();
		aliases.clear();
	}

	public synchronized Integer getId(String name, boolean persistent) {
		return (persistent ? persistentIds : ids).get(name);
	}

	public synchronized String getName(Integer id) {
		return names.get(id);
	}

	public synchronized void putId(String name, int id, boolean persistent) {
		(persistent ? persistentIds : ids).put(name, id);
		names.put(id, name);
	}

	public synchronized void putAlias(String alias, int id) {
		aliases.put(alias, id);
	}
}
