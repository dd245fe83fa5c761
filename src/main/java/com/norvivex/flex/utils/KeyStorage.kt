/*
 * Contract for reading and saving long values by key; reads default to 0.
 */
package com.norvivex.flex.utils

interface KeyStorage {
    fun getLong(key: String, defValue: Long = 0): Long
    fun saveLong(key: String, value: Long)
}
