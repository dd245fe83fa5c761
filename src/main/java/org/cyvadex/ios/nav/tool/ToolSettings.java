/*
 * A mutable holder for one setting's key, value and description, bound at construction to a
 * NavigationService. Its accessors only read and write these fields.
 */
package org.cyvadex.ios.nav.tool;

public class ToolSettings {

	public final NavigationService owner;

    public ToolSettings(NavigationService owner) {
        this.owner = owner;
    }

    public String key;

    public String value;

    public String description;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
