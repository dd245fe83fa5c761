/*
 * Stores the emergencyCallRepeat flag in the app's default SharedPreferences under the interface's
 * key.
 */
package com.norvivex.flex.features.emergency.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class EmergencyCallPreferencesImpl(context: Context) : EmergencyCallPreferences {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override var emergencyCallRepeat: Boolean
        get() = prefs.getBoolean(EmergencyCallPreferences.EMERGENCY_CALL_REPEAT, false)
        @SuppressLint("ApplySharedPref")
        set(value) {
            // commit() writes to disk before the setter returns, which blocks the caller, and its
            // success result is ignored.
            prefs.edit()
                .putBoolean(EmergencyCallPreferences.EMERGENCY_CALL_REPEAT, value)
                .commit()
        }
}
