package org.cyvadex.ios.common.conf;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.CompressedObjectReader;
import org.cyvadex.ios.common.startup.AbstractService;

/** A file-based configuration source.
 *An initial property set can be modified by reading a property definition file.
 * */
public class FileConfigSource extends AbstractService implements ConfigSource {

	public List entries = new ArrayList();

	/**
	 * Reads configuration entries from a file into the configuration store.
	 * 
	 * @param file
	 *            filename to load
	 * @return <b>false</b> if no file name has been passed or reading failed.<br>
	 *         <b>true</b> otherwise, also if the reader could not be initialized.
	 * @see org.cyvadex.ios.common.conf.ConfigSource#loadFile(java.lang.String)
	 */
	public boolean loadFile(String file) {
		if (file != null) {
			final CompressedObjectReader reader = new CompressedObjectReader(
					file, true);
			ConfigurationEntry[] loaded = null;
			try {
				if (!reader.doInitialize()) {
					return true;
				}
				loaded = (ConfigurationEntry[]) reader.readObject();
			} catch (final Exception e) {
				e.printStackTrace();
				reader.doShutdown();
				return false;
			}
			reader.doShutdown();
			if (null == loaded) {
				return true;
			}
			for (int index = 0; index < loaded.length; index++) {
				ConfigManager.store.putTyped(loaded[index].getProperty(),
						loaded[index].getValue(), loaded[index].getType());
			}
			return true;
		}
		return false;
	}
}
