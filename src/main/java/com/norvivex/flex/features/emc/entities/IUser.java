package com.norvivex.flex.features.emc.entities;

import java.util.Collection;
import java.util.Date;

public interface IUser {
    /**
     * Nullable in the interface, but Assigned always returns its _id.
     */
    Integer getId();
    String getLogin();
    void setLogin(String login);
    String getPassword();
    void setPassword(String password);
    String getMail();
    void setMail(String mail);
    String getFirstName();
    void setFirstName(String firstName);
    String getLastName();
    void setLastName(String lastName);
    String getApiKey();
    void setApiKey(String apiKey);
    String getFullName();
    void setFullName(String fullName);
    Date getCreatedOn();
    void setCreatedOn(Date createdOn);
    Date getLastLoginOn();
    void setLastLoginOn(Date lastLoginOn);
    /**
     * Non-null, unlike the other getters; Assigned always returns 0.
     */
    int getAuthSourceId();
    void setAuthSourceId(int authSource);
    /**
     * The elements are untyped, so callers must cast them themselves.
     */
    Collection<Object> getMemberships();
    Collection<Object> getGroups();
    Collection<Object> getCustomFields();
    void addCustomField(Object customField);
    void addCustomFields(Collection<Object> customFields);
    void addGroups(Collection<Object> groups);
    void addMemberships(Collection<Object> memberships);
    void clearCustomFields();
    String getCustomField(String fieldName);
}
