package com.norvivex.flex.features.emc.entities

import java.util.Date

interface IUser {
    /**
     * Nullable in the interface, but Assigned always returns its _id.
     */
    fun getId(): Int?
    fun getLogin(): String?
    fun setLogin(login: String)
    fun getPassword(): String?
    fun setPassword(password: String)
    fun getMail(): String?
    fun setMail(mail: String)
    fun getFirstName(): String?
    fun setFirstName(firstName: String)
    fun getLastName(): String?
    fun setLastName(lastName: String)
    fun getApiKey(): String?
    fun setApiKey(apiKey: String)
    fun getFullName(): String?
    fun setFullName(fullName: String)
    fun getCreatedOn(): Date?
    fun setCreatedOn(createdOn: Date)
    fun getLastLoginOn(): Date?
    fun setLastLoginOn(lastLoginOn: Date)
    /**
     * Non-null, unlike the other getters; Assigned always returns 0.
     */
    fun getAuthSourceId(): Int
    fun setAuthSourceId(authSource: Int)
    /**
     * The elements are untyped, so callers must cast them themselves.
     */
    fun getMemberships(): Collection<Any>?
    fun getGroups(): Collection<Any>?
    fun getCustomFields(): Collection<Any>?
    fun addCustomField (customField: Any)
    fun addCustomFields (customFields : Collection<Any>)
    fun addGroups (groups: Collection<Any>)
    fun addMemberships(memberships: Collection<Any>)
    fun clearCustomFields()
    fun getCustomField (fieldName: String): String?
}
