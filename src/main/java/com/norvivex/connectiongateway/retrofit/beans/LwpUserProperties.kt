/*
 * Holds a user's settings as the server sends them in JSON, with Gson mapping each field through
 * its SerializedName key. It also works out whether the feature is permitted and whether an
 * emergency of a given type should place a call. The computed properties read the raw nullable
 * fields on every access and treat a null as a default. lastSensorCheck is the only var, so
 * reassigning it changes what actualLastSensorCheckDate and isLwpPermitted return.
 * isPanicCallEnabled(type) joins a private check of the call switch and phone number with a switch
 * chosen by event type.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date

data class LwpUserProperties(
    @SerializedName("id") val id: Long,
    @SerializedName("created_at") val createdAt: Date?,
    @SerializedName("updated_at") val updatedAt: Date?,
    @SerializedName("user_id") val userId: Int?,
    @SerializedName("server_id") val serverId: Int?,
    @SerializedName("last_sensor_check") var lastSensorCheck: Date?,
    @SerializedName("sensor_check_error") val sensorCheckError: String?,
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("active") val active: Boolean?,
    @SerializedName("panic_call_enabled") val panicCallEnabled: Boolean,
    @SerializedName("panic_sms_enabled") val panicSmsEnabled: Boolean,
    @SerializedName("panic_email_enabled") val panicEmailEnabled: Boolean,
    @SerializedName("emergency_phone") val panicPhoneNumber: String?,
    @SerializedName("emergency_sms_phone") val emergencySmsPhone: String?,
    @SerializedName("emergency_email") val panicEmailAdress: String?,
    @SerializedName("warning_timer") val warningTimer: Long?,
    @SerializedName("periodic_check") val periodicCheckEnabled: Boolean?,
    @SerializedName("periodic_alarm_duration") val periodicAlarmDuration: Int?,
    @SerializedName("man_down") val manDownEnabled: Boolean?,
    @SerializedName("nfc_mandown") val nfcManDown: Boolean?,
    @SerializedName("nfc_confirm_mandown") val nfcConfirmManDown: Boolean?,
    @SerializedName("tilt_timer") val tiltTimer: Int?,
    @SerializedName("degree") val degreeLimit: Int?,
    @SerializedName("track_movement") val trackMovementEnabled: Boolean?,
    @SerializedName("inactivity_timer") val inactivityTimer: Int?,
    @SerializedName("impact_detection") val impactDetectionEnabled: Boolean?,
    @SerializedName("impact_limit") val impactThreshold: Float?,
    @SerializedName("impact_time") val impactTime: Int?,
    @SerializedName("battery_emergency_call_enabled") val batteryEmergencyCallEnabled: Boolean?,
    @SerializedName("battery_level_monitor") val batteryLevelMonitor: Boolean?,
    @SerializedName("battery_level_alarm") val batteryLevelAlarm: Int?,
    @SerializedName("battery_level_warning") val batteryLevelWarning: Int?,
    @SerializedName("disconnect_monitor") val disconnectMonitor: Boolean?,
    @SerializedName("connect_monitor") val connectMonitor: Boolean?,
    @SerializedName("yellow_alarm_check_time") val yellowAlarmCheckTime: Long,
    @SerializedName("fall_detection_enabled") val fallDetectionEnabled: Boolean?,
    @SerializedName("fall_threshold") val fallThreshold: Float?,
    @SerializedName("free_fall_time") val fallTime: Int?,
    @SerializedName("disable_on_charging") val disableOnCharging: Boolean,
    @SerializedName("sc_gps") val enableGpsTest: Boolean,
    @SerializedName("sc_bt") val enableBluetoothTest: Boolean,
    @SerializedName("sc_wifi") val enableWifiTest: Boolean,
    @SerializedName("sc_valid_period") val sensorCheckPeriod: Int?,
    @SerializedName("indoor_position") val position: Position,
    @SerializedName("sc_panic_gsm") val enableGsmTest: Boolean,
    @SerializedName("is_vehicle") val vehicle: Boolean
) {

    // A null or zero period means none is configured, so it falls back to 1800 seconds; for
    // example, a sensorCheckPeriod of 600 returns 600.
    val sensorCheckPeriodSec: Int
        get() = if (sensorCheckPeriod == null || sensorCheckPeriod == 0) {
            30 * 60 // 30 min in secs
        } else {
            sensorCheckPeriod
        }

    val actualLastSensorCheckDate: Date?
        get() {
            // Returns the stored date only when a check exists, no error text is stored, and its
            // calendar year is not earlier than the current year; in every other case it returns
            // null. For example, a check on the last day of the previous year yields null on the
            // first day of the next year.
            lastSensorCheck?.let { lastCheck ->
                val now = Calendar.getInstance()
                val last = Calendar.getInstance().also {
                    it.time = lastCheck
                }

                // A null error counts as no error, so only a non-empty string suppresses the date.
                val hasError = sensorCheckError?.isNotEmpty() ?: false
                if (!hasError) {
                    if (last[Calendar.YEAR] >= now[Calendar.YEAR]) {
                        return last.time
                    }
                }
            }

            return null
        }

    val isLwpPermitted: Boolean get() {
        // A missing check date becomes the epoch, which makes the age test below fail and denies
        // permission.
        val lastSensorCheck = lastSensorCheck ?: Date(0)
        // A null error becomes empty, so only a non-empty error message denies permission.
        val sensorCheckError = sensorCheckError ?: ""
        val current = Date()
        // A null enabled flag counts as off.
        val enabled = enabled ?: false
        // last sensor check must be at most one day old
        return enabled && current.time - lastSensorCheck.time <= 86400000L && sensorCheckError == ""
    }

    // True only when calls are switched on with a non-blank phone number and the switch for this
    // event type is on.
    fun isPanicCallEnabled(type: EmergencyEventType): Boolean {
        return isPanicCallEnabled() && isLwpEmergencyEnabled(type)
    }

    private fun isLwpEmergencyEnabled(type: EmergencyEventType): Boolean {
        // SOS and YELLOW_ALARM are always allowed, each listed type otherwise follows its own
        // nullable switch with null meaning off, and any type not listed is refused.
        return when (type) {
            EmergencyEventType.SOS, EmergencyEventType.YELLOW_ALARM -> {
                true
            }
            EmergencyEventType.BATTERY_ALARM -> {
                batteryEmergencyCallEnabled ?: false
            }
            EmergencyEventType.FALL -> {
                fallDetectionEnabled ?: false
            }
            EmergencyEventType.MANDOWN -> {
                manDownEnabled ?: false
            }
            EmergencyEventType.MOVEMENT -> {
                trackMovementEnabled ?: false
            }
            EmergencyEventType.PERIODIC_CHECK -> {
                periodicCheckEnabled ?: false
            }
            else -> {
                false
            }
        }
    }

    // A missing or blank phone number turns calls off even when panicCallEnabled is true.
    private fun isPanicCallEnabled() =
        panicCallEnabled && !panicPhoneNumber.isNullOrBlank()

    companion object {
        const val Disabled = 0
        const val Active = 1
        const val Inactive = 2
        const val DisabledByCharging = 3
        const val DispatchersOff = 4
    }
}
