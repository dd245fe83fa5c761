/*
 * Stores the deferred type in the app's default SharedPreferences as the enum constant's name and
 * parses that name back on every read, so no value is cached in memory.
 */
package com.norvivex.flex.loneworker.mvp.model.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

class DeferredEmergencyPreferencesImpl(
    context: Context
) : DeferredEmergencyPreferences {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    override val deferredEmergencyType: EmergencyEventType?
        get() {
            return prefs
                .getString(DeferredEmergencyPreferences.LWP_DEFERRED_EMERGENCY, null)
                ?.run { EmergencyEventType.valueOf(this) }
        }

    @SuppressLint("ApplySharedPref")
    override fun setDeferredEmergencyType(type: EmergencyEventType) {
        prefs.edit()
            .putString(DeferredEmergencyPreferences.LWP_DEFERRED_EMERGENCY, type.name)
            .commit()
    }

    @SuppressLint("ApplySharedPref")
    override fun clearDeferredEmergencyType() {
        prefs.edit()
            .putString(DeferredEmergencyPreferences.LWP_DEFERRED_EMERGENCY, null)
            .commit()
    }

}
