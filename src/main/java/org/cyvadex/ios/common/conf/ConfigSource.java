package org.cyvadex.ios.common.conf;

import org.cyvadex.ios.common.startup.Component;

/**
 * A component to deliver configuration entries.
 *@see ConfigStore
 *@see ConfigRepository
 */
public interface ConfigSource extends Component {
	
	/** Loads parameter configuration for this application from a file.
	 * @param file --- name of the file to load
	 * @return <tt>true</tt> flag in the case of a successful configuration loading.
	 * */
	boolean loadFile(String file);

	/** Same as {@link #loadFile(String)}. */
	default boolean load(String file) {
		return loadFile(file);
	}
}
