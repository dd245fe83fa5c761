package org.cyvadex.ios.common.conf;

import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.startup.AbstractService;

/** A configuration registry giving access to the configuration parameters by type. */
public abstract class ConfigRepository extends AbstractService {

	/** Returns all entries of a specific {@link KeyType configuration data set kind}.
	 * @param kindEntry kind of all entries
	 * @return all entries of the requested kind.
	 * */
	public abstract Map<String,String> getEntries(KeyType kindEntry);
	
	/** Retrieves keys.
	 * @param kindOfEntries kind of all entries
	 * @return the keys of all entries matching the kind {@code kindOfEntries}.
	 * */
	public abstract List<String> getKeys(KeyType kindOfEntries);

	/** Same as {@link #getEntries(KeyType)}; <tt>null</tt> gives the entries of every kind. */
	public Map<String,String> toMap(KeyType kindEntry) {
		return getEntries(kindEntry);
	}
}
