/*
 * Mutable record of one change in a journal: the property, its name, and the old and new values,
 * read and written directly through the IJournalDetails getters and setters. Setters take non-null
 * strings, but the getters can still return null, because the constructor accepts nulls.
 */
package com.norvivex.flex.features.emc.entities

class JournalDetail(var _name: String?, var _new_value: String?, var _old_value: String?, var _property: String?) : IJournalDetails {


    override fun getNewValue(): String? {
        return _new_value
    }

    override fun setNewValue(newValue: String) {
        this._new_value = newValue
    }

    override fun getName(): String? {
        return _name
    }

    override fun setName(name: String) {
        this._name = name
    }

    override fun getProperty(): String? {
        return _property
    }

    override fun setProperty(property: String) {
        this._property = property
    }

    override fun getOldValue(): String? {
        return _old_value
    }

    override fun setOldValue(oldValue: String) {
        this._old_value = oldValue
    }
}
