package org.cyvadex.ios.common.conf;

import java.io.Serializable;

/** A property/value pair.
 * <br>A property is a name for a constant value of a program configuration.<br>*/
public class ConfigurationEntry implements Serializable {
	
	/** Standard java serial version uid declaration */
	public static final long serialVersionUID = 2L;
	
	/** Constructor for a property value entry of a specific property type
	 * @param property - name of this property
	 * @param value - value of the property
	 * @param type - property type
	 * */
	public ConfigurationEntry(String property, String value, KeyType type) {
		this.property = property;
		this.value = value;
		this.type = type;
	}
	
	/** Name of the property represented by this entry */
	public String property;
	/** Value of the property represented by this entry */
	public String value;
	/** The type of this entry */
	public KeyType type;
	
	/** Returns the name of the configuration property represented by this entry
	 * @return property name
	 * */
	public String getProperty() {
		return this.property;
	}
	
	/** Sets the value of this properties entry 
	 * @param value - value of the property represented by this entry
	 * */
	public void setValue(String value) {
		this.value = value;
	}
	
	/** Returns the value of the property represented by this entry
	 * @return property value
	 * */
	public String getValue() {
		return this.value;
	}
	
	/** Returns the {@link KeyType type} of the property represented by this entry
	 * @return property type
	 * */
	public KeyType getType() {
		return this.type;
	}

}
