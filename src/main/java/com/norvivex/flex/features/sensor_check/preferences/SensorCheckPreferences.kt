/*
 * Declares the stored "check later" boolean for the sensor check, with read, set and clear
 * operations and the preference key names.
 */
package com.norvivex.flex.features.sensor_check.preferences

interface SensorCheckPreferences {
    companion object {
        const val SENSOR_CHECK_LATER_FLAG = "SensorCheckLaterFlag"
        const val SENSOR_CHECK_LOGIN_FLAG = "SensorCheckLoginFlag"
    }

    fun getSensorCheckLaterFlag(): Boolean

    fun setSensorCheckLaterFlag()

    fun clearSensorCheckLaterFlag()
}
