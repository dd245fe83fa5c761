/*
 * Gives an issue's assignee the IUser shape while holding only an id and a name. getId returns _id
 * and getLogin returns name, and no other member reads either field. Every other getter returns a
 * fixed value or a newly made object. Every setter and add/clear method has an empty body, so
 * writes through IUser are dropped and later reads do not change.
 */
package com.norvivex.flex.features.emc.entities

import java.util.ArrayList
import java.util.Date

class Assigned (

        var _id : Int,
        var name : String?

) : IUser {
    override fun addCustomField(customField: Any) {
    }

    override fun addCustomFields(customFields: Collection<Any>) {
    }

    override fun addGroups(groups: Collection<Any>) {
    }

    override fun addMemberships(memberships: Collection<Any>) {
    }

    override fun clearCustomFields() {
    }

    /**
     * Like getFirstName, getLastName, getMail, getPassword and getCustomField, returns the literal
     * "not_defined" whatever was set before.
     */
    override fun getApiKey(): String? {
        return "not_defined"
    }

    override fun setApiKey(apiKey: String) {
    }

    override fun getAuthSourceId(): Int {
        return 0
    }

    override fun setAuthSourceId(authSource: Int) {
    }

    override fun getCustomField(fieldName: String): String? {
        return "not_defined"
    }

    override fun setFirstName(firstName: String) {
    }

    override fun setFullName(fullName: String) {
    }

    override fun setLastName(lastName: String) {
    }

    override fun setMail(mail: String) {
    }

    override fun setPassword(password: String) {
    }
    
    /**
     * Builds a new Date on each call, so the result is the moment of the call and two calls can
     * differ; getLastLoginOn works the same way.
     */
    override fun getCreatedOn(): Date? {
        return Date()
    }

    override fun getCustomFields(): Collection<Any> {
        return ArrayList()
    }

    override fun getFirstName(): String? {
        return "not_defined"
    }

    /**
     * Returns an empty string rather than "not_defined", and does not fall back to name.
     */
    override fun getFullName(): String? {
        return ""
    }

    override fun getGroups(): Collection<Any>? {
        return ArrayList()
    }

    override fun getId(): Int {
        return _id
    }

    override fun getLastLoginOn(): Date? {
        return Date()
    }

    override fun getLastName(): String? {
        return "not_defined"
    }

    override fun getLogin(): String? {
        return name
    }

    override fun getMail(): String? {
        return "not_defined"
    }

    override fun getMemberships(): Collection<Any>? {
        return ArrayList()
    }

    override fun getPassword(): String? {
        return "not_defined"
    }

    override fun setCreatedOn(createdOn: Date) {
    }

    override fun setLastLoginOn(lastLoginOn: Date) {
    }

    override fun setLogin(login: String) {
    }
}
