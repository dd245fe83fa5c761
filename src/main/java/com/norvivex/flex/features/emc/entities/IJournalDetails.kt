package com.norvivex.flex.features.emc.entities

/**
 * One changed property in a journal entry, with its old and new values.
 */
interface IJournalDetails {
    fun getName(): String?
    fun getNewValue(): String?
    fun getOldValue(): String?
    fun getProperty(): String?
    fun setName(name: String)
    fun setNewValue(newValue: String)
    fun setOldValue(oldValue: String)
    fun setProperty(property: String)
}
