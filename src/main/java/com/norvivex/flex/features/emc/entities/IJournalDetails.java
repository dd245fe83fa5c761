package com.norvivex.flex.features.emc.entities;

/**
 * One changed property in a journal entry, with its old and new values.
 */
public interface IJournalDetails {
    String getName();
    String getNewValue();
    String getOldValue();
    String getProperty();
    void setName(String name);
    void setNewValue(String newValue);
    void setOldValue(String oldValue);
    void setProperty(String property);
}
