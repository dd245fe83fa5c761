/*
 * Holds one custom field's id, name and a single value. getName/setName and getValue/setValue read
 * and write _name and _value directly.
 */
package com.norvivex.flex.features.emc.entities

import java.util.ArrayList

class CustomField(
        var _id: Int,
        var _name: String?,
        var _value: String?
): ICustomField {

    override fun getId(): Int {
        return _id
    }

    override fun getName() = _name

    override fun setName(name: String) {
        _name = name
    }

    override fun getValue() = _value

    override fun setValue(value: String) {
        _value = value
    }

    /**
     * The list-valued side keeps nothing: setValues discards its input, and getValues returns a
     * new empty list on each call, although isMultiple always returns true.
     */
    override fun setValues(values: List<String>) {
    }

    override fun isMultiple(): Boolean {
        return true
    }

    override fun getValues(): List<String>? {
        return ArrayList()
    }

}
