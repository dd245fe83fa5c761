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

}
