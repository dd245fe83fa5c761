/*
 * Keeps the sensor-check "later" flag as a boolean in the app's default shared preferences. A read
 * returns false while the key has never been written. Set and clear both store a fixed value with
 * commit.
 */
package com.norvivex.flex.features.sensor_check.preferences

import android.annotation.SuppressLint
import android.content.Context

import androidx.preference.PreferenceManager
import com.norvivex.flex.features.sensor_check.preferences.SensorCheckPreferences.Companion.SENSOR_CHECK_LATER_FLAG

class SensorCheckPreferencesImpl(context: Context) : SensorCheckPreferences {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getSensorCheckLaterFlag(): Boolean {
        return prefs.getBoolean(SENSOR_CHECK_LATER_FLAG, false)
    }

    /**
     * commit writes on the calling thread and returns only once the write is done; the annotation
     * silences the lint check that prefers apply.
     */
    @SuppressLint("ApplySharedPref")
    override fun setSensorCheckLaterFlag() {
        prefs.edit().putBoolean(SENSOR_CHECK_LATER_FLAG, true).commit()
    }

    @SuppressLint("ApplySharedPref")
    override fun clearSensorCheckLaterFlag() {
        prefs.edit().putBoolean(SENSOR_CHECK_LATER_FLAG, false).commit()
    }
}
