package org.cyvadex.ios.common.conf;

import org.cyvadex.ios.common.startup.Component;

/** Interface of a key/value repository to access application configuration. */
public interface ConfigStore extends Component {
	/**Clears the configuration assignments and the validators for configuration entries. */
	void reset();
	
	/** Declaration of a validator for a key of this configuration store.
	 * @param key - key of a configuration property
	 * @param toCheck - a checker to validate values assigned to {@code key}
	 * */
	void addValidator(String key, ValueChecker toCheck);
	/** Checks whether a configuration property is present.
	 * @param property - key of a configuration property
	 * @return - <tt>true</tt> in the case where there is a property value accessible under {@code property}
	 * */
	boolean hasProperty(String property);
	/** Assigns a configuration property.
	 * @param key - key name to store the property value
	 * @param value - property value
	 * @return <tt>true</tt> in the case where the repository has been modified.
	 * */
	boolean putProperty(String key, String value);
	/** Assigns a configuration property of the given type.
	 * @param key - key name to store the property value
	 * @param value - property value
	 * @param keyType - type of the property
	 * @return <tt>true</tt> in the case where the repository has been modified.
	 * */
	boolean putTyped(String key, String value, KeyType keyType);
	/** Assigns a configuration property of the given type if the checker admits the value.
	 * @param key - key of a configuration property
	 * @param value - configured value of a configuration property
 	 * @param type - type of the property
	 * @param toCheck - an object checking that values are admitted
	 * @return <tt>true</tt> in the case where the repository has been modified.
	* */
	boolean putValidated(String key, String value, KeyType type, ValueChecker toCheck);
	/** Assigns a configuration property if the checker admits the value.
	 * @param key - key of a configuration property
	 * @param value - configured value of a configuration property
	 * @param toCheck - an object checking that values are admitted
	 * @return <tt>true</tt> in the case where the repository has been modified.
	* */
	boolean putChecked(String key, String value, ValueChecker toCheck);
	/**  Retrieves the configuration property and provides a fallback in case of a non-existing configuration entry 
	 * @param key - key of a configuration property
	 * @param fallback - default string to provide as an alternative to the requested configuration property
	 * @return string value for the requested configuration property<br>the {@code fallback} is returned if the requested configuration property has no value.
	 * */
	String getOrDefault(String key, String fallback);
	/** Retrieves the configuration property of the given type.
	 * @param key - key of a configuration property
	 * @param fallback - default string to provide as an alternative to the requested configuration property
	 * @param type - type of the property
	 * @return string value for the requested configuration property<br>the {@code fallback} is returned if the requested configuration property has no value.
	* */
	String getTyped(String key, String fallback, KeyType type);
	/** Deletes a configuration property.
	 * @param key - key of a configuration property
	 * @return <tt>true</tt> in the case where the value corresponding to {@code key} has been deleted.
	* */
	boolean removeProperty(String key);
	/** Updates a configuration property if the checker admits the value.
	 * @param key - key of a configuration property
	 * @param value - new value of the property
	 * @param toCheck - an object checking that values are admitted
	 * @return <tt>true</tt> in the case where the repository has been modified.
	* */
	boolean updateChecked(String key, String value, ValueChecker toCheck);
	/** Retrieves the configuration property value under {@code key}.
	 * @param key name of a requested configuration property entry
	 * @return value corresponding to {@code key}
	 * */
	String getProperty(String key);
	/** Retrieves the configuration property value under {@code key}.
	 * @param key name of a requested configuration property entry
	 * @param fallback - default string to provide as an alternative to the requested configuration property
	 * @return value corresponding to {@code key}
	 * */
	String getWithDefault(String key, String fallback);

	/** Retrieves the configuration property, checked by the given checker.
	 * @param key - key of a configuration property
	 * @param fallback - default string to provide as an alternative to the requested configuration property
	 * @param toCheck - an object checking the value
	 * @return string value for the requested configuration property<br>the {@code fallback} is returned if the requested configuration property has no value.
	* */
	String getChecked(String key, String fallback, ValueChecker toCheck);

	/** Removes a validator of a key.
	 * @param key - key of a configuration property
	 * @param toCheck - the validator to remove
	 * */
	void removeListener(String key, ValueChecker toCheck);

	/** Calls the validators of a key again with its current value.
	 * @param key - key of a configuration property
	 * */
	void trigger(String key);

	// the other names under which callers reach the members above
	default String getProperty(String key, String fallback) { return getOrDefault(key, fallback); }
	default String get(String key) { return getProperty(key); }
	default String get(String key, String fallback) { return getOrDefault(key, fallback); }
	default String get(String key, String fallback, KeyType type) { return getTyped(key, fallback, type); }
	default String getString(String key, String fallback, KeyType type) { return getTyped(key, fallback, type); }
	default String getString(String key, String fallback) { return getOrDefault(key, fallback); }
	default String getValue(String key) { return getProperty(key); }
	default String getValue(String key, String fallback) { return getOrDefault(key, fallback); }
	default String getConfig(String key, String fallback) { return getOrDefault(key, fallback); }
	default String read(String key) { return getProperty(key); }
	default String read(String key, String fallback) { return getOrDefault(key, fallback); }
	default String find(String key) { return getProperty(key); }
	default String lookup(String key) { return getProperty(key); }
	default String resolve(String key) { return getOrDefault(key, ""); }
	default String getPath(String key) { return getOrDefault(key, ""); }
	default boolean set(String key, String value) { return putProperty(key, value); }
	default boolean put(String key, String value) { return putProperty(key, value); }
	default boolean put(String key, String value, KeyType type) { return putTyped(key, value, type); }
	default boolean setValue(String key, String value, KeyType type) { return putTyped(key, value, type); }
	default boolean register(String key, String value, ValueChecker toCheck) { return putChecked(key, value, toCheck); }
	default boolean subscribe(String key, String value, ValueChecker toCheck) { return putChecked(key, value, toCheck); }
	default boolean putConfig(String key, String value, ValueChecker toCheck) { return putChecked(key, value, toCheck); }
	default boolean storeListener(String key, String value, ValueChecker toCheck) { return putChecked(key, value, toCheck); }
	default boolean addListener(String key, String value, ValueChecker toCheck) { return putChecked(key, value, toCheck); }
	default void notifyChange(String key) { trigger(key); }
}
