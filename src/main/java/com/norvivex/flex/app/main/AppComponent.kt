/*
 * Wraps the Application to hand out the default shared preferences, formatted resource strings and
 * the TLS flag from Settings, looking each one up again on every call.
 */
package com.norvivex.flex.app.main

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import com.norvivex.flex.Settings

class AppComponent(private val context: Application) {

    val sharedPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun getSharedPreferencesString(key: String, defValue: String? = null): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue)
    }

    /**
     * The format arguments are spread into Resources.getString, so a call without them returns the
     * resource text unformatted.
     */
    fun getResourceString(@StringRes resId: Int, vararg formatArgs: Any?): String {
        return context.resources.getString(resId, *formatArgs)
    }

    val isNewTlsVersion: Boolean
        get() { return Settings(context).isNewTlsVersion }
}
