package org.cyvadex.ios.common.conf;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.util.io.PropertyFileUtil;

/** A convenience tool class to register a properties file into the configuration  */
public final class ConfigLoader {
	
	public static final String[] strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};

	public static final Logger log = Logger.getLogger(ConfigLoader.class);

	/** Reverses the XOR masking of a stored string. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int position = index % 5;
			chars[index] = (char) (chars[index] ^ (position == 0 ? 87 : position == 1 ? 85 : position == 2 ? 100 : position == 3 ? 7 : 78));
		}
		return new String(chars).intern();
	}
	
    /** Loads the default configuration file as entries of type {@link KeyType#DEFAULT}.
	 * */
	public static boolean loadDefault() {
		return loadEntries(PropertyFileUtil.loadProperties(ConfigManager.store.getWithDefault(strings[1], strings[0])), KeyType.DEFAULT);
	}
	
	/**Primitive configuration entries rendering
	 * @param properties	property/value pairs representing the configuration parameterization to render
	 * @param type	type of these properties
	 * */
	public static boolean loadEntries(Map<String, String> properties,KeyType type) {
		if(properties.size() > 0) {
			Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();

			while(iterator.hasNext()) {
				Map.Entry<String, String> next = iterator.next();
				ConfigManager.store.putTyped(next.getKey(), next.getValue(), (type));
			}
			return true;
		} else {
			log.warn(new StringBuilder(strings[4]).append(type).append("").toString());
			return false;
		}
	}

    /**Loads the override configuration file as entries of type {@link KeyType#OVERRIDE}. */
	public static boolean loadOverride() {
		return loadEntries(PropertyFileUtil.loadProperties(ConfigManager.store.getWithDefault(strings[3], strings[2])), KeyType.OVERRIDE);
	}
	
    /**Saves the entries of type {@link KeyType#DEFAULT} to the default configuration file.
	 * */
	public static boolean saveDefault() {
		final Map<String, String> currentlyActive = ConfigManager.repository.getEntries(KeyType.DEFAULT);
		return PropertyFileUtil.saveProperties(ConfigManager.store.getWithDefault(strings[1], strings[0]), currentlyActive);
	}
	
    /**Saves the entries of type {@link KeyType#OVERRIDE} to the override configuration file. */
	public static boolean saveOverride() {
		final Map<String, String> currentlyActive = ConfigManager.repository.getEntries(KeyType.OVERRIDE);
		return PropertyFileUtil.saveProperties(ConfigManager.store.getWithDefault(strings[3], strings[2]), currentlyActive);
	}

}
