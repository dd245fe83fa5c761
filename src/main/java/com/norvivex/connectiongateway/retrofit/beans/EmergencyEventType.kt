/*
 * Lists the kinds of emergency event. Each constant is tied to the JSON string Gson reads and
 * writes for it, and to a string resource for its display label. getName turns that resource into
 * text through the caller's Resources. The JSON keys and constant names do not always match, so
 * payloads should be matched against the SerializedName values.
 */
package com.norvivex.connectiongateway.retrofit.beans

import android.content.res.Resources
import com.google.gson.annotations.SerializedName
import com.norvivex.connectiongateway.R

/**
 * resId is declared nullable, but every constant passes a resource. Under Gson's enum handling, a
 * JSON value that matches no key comes back as null.
 */
enum class EmergencyEventType(private val resId: Int?) {
    @SerializedName("sos")
    SOS(R.string.lwp_settings_emergency_type_sos),

    @SerializedName("email")
    EMAIL(R.string.lwp_settings_emergency_type_email),

    @SerializedName("mandown")
    MANDOWN(R.string.lwp_settings_emergency_type_mandown),

    /**
     * The constant name and the JSON key differ: MOVEMENT is sent and read as no_motion.
     */
    @SerializedName("no_motion")
    MOVEMENT(R.string.lwp_settings_emergency_type_movement),

    @SerializedName("periodic_check")
    PERIODIC_CHECK(R.string.lwp_settings_emergency_type_periodic_check),

    @SerializedName("fall")
    FALL(R.string.lwp_settings_emergency_type_fall),

    @SerializedName("battery_warning")
    BATTERY_WARNING(R.string.lwp_settings_emergency_type_battery_warning),

    @SerializedName("battery_alarm")
    BATTERY_ALARM(R.string.lwp_settings_emergency_type_battery_alarm),

    @SerializedName("disconnect")
    DISCONNECT(R.string.lwp_settings_emergency_type_disconnect),

    @SerializedName("connect")
    CONNECT(R.string.lwp_settings_emergency_type_connect),

    @SerializedName("zone_stay_time_elapsed")
    ZONE_STAY_TIME_ELAPSED(R.string.lwp_settings_emergency_type_zone_stay_time_elapsed),

    @SerializedName("zone_passing_in")
    ZONE_PASSING_IN(R.string.lwp_settings_emergency_type_zone_passing_in),

    @SerializedName("zone_passing_out")
    ZONE_PASSING_OUT(R.string.lwp_settings_emergency_type_zone_passing_out),

    @SerializedName("zone_empty")
    ZONE_EMPTY(R.string.lwp_settings_emergency_type_zone_empty),

    @SerializedName("gt_time_out")
    GT_TIME_OUT(R.string.lwp_settings_emergency_type_gt_time_out),

    @SerializedName("gt_check_in")
    GT_CHECK_IN(R.string.lwp_settings_emergency_type_gt_check_in),

    @SerializedName("gt_wrong_point")
    GT_WRONG_POINT(R.string.lwp_settings_emergency_type_gt_wrong_point),

    @SerializedName("yellow_alarm")
    YELLOW_ALARM(R.string.lwp_settings_emergency_type_yellow_alarm);

    /**
     * The label's language follows the configuration of the Resources passed in.
     */
    fun getName(resources: Resources): String {
        return resources.getString(resId!!)
    }


}
