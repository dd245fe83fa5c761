/*
 * Keeps long values in the private SharedPreferences file "trafrec"; reads of an absent key return
 * defValue.
 */
package com.norvivex.flex.utils

import android.content.Context
import android.content.SharedPreferences

class KeyStorageImpl(context: Context): KeyStorage {
    private val pref: SharedPreferences
    init {
        pref = context.getSharedPreferences("trafrec", Context.MODE_PRIVATE)
    }
    override fun getLong(key: String, defValue: Long): Long {
        return pref.getLong(key, defValue)
    }

    override fun saveLong(key: String, value: Long) {
        // apply() updates memory at once and writes to disk in the background.
        pref.edit().putLong(key, value).apply()
    }
}
