/*
 * Turns a lone-worker state code and a LwpUserProperties object into an ordered list of
 * ILwpSetting rows for display. The secondary constructor does all the work. It first derives two
 * state values from the code. It then appends a header, followed by one LwpSettingBasic per
 * setting group. Each group chains put to attach sub-values, with unit strings read from the given
 * Resources. The no-argument constructor leaves the list empty.
 */
package com.norvivex.flex.features.lone_worker.view

import android.content.res.Resources

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.R
import com.norvivex.flex.features.lone_worker.ILwpSetting
import com.norvivex.flex.features.lone_worker.LwpSettingBasic
import com.norvivex.flex.features.lone_worker.LwpSettingHeader

class LwpUserPropertiesContainer {
    /**
     * The list is filled only during construction. Row order is header, status, man down,
     * inactivity, impact, battery, battery emergency call, yellow alarm, then periodic check.
     */
    val itemList = ArrayList<ILwpSetting>()

    /**
     * Yields an empty list, the same result as passing null properties to the other constructor.
     */
    constructor()
    constructor(lwpState: Int, userProperties: LwpUserProperties?, res: Resources) {
        // With null properties the list stays empty, and not even the header is added. Every
        // property read below with !! must be non-null, otherwise construction throws
        // NullPointerException.
        if (userProperties == null) return
        // lwpState: 0 - disabled, 1 - enabled and active, 2 - enabled and inactive
        val enabled: ILwpSetting.StateValue =
                when (lwpState) {
                    // Codes outside 0..2, for example 5, fall through to NOTHING here and also in
                    // the activated mapping below.
                    0 -> ILwpSetting.StateValue.DISABLED
                    1, 2 -> ILwpSetting.StateValue.ENABLED
                    else -> ILwpSetting.StateValue.NOTHING
                }
        // Only codes 1 and 2 carry an activation state. Code 0 gives DISABLED with NOTHING, and
        // code 2 gives ENABLED with INACTIVE. The status row below takes these plus two booleans,
        // lwpState == 0 and lwpState == 1, so code 2 passes false and false.
        val activated: ILwpSetting.StateValue =
                when (lwpState) {
                    1 -> ILwpSetting.StateValue.ACTIVE
                    2 -> ILwpSetting.StateValue.INACTIVE
                    else -> ILwpSetting.StateValue.NOTHING
                }

        // header
        itemList.add(LwpSettingHeader())

        // status (enabled & activated)
        itemList.add(LwpSettingBasic(R.string.lwp_settings_is_enabled, lwpState == 0, enabled, activated)
                .put(R.string.lwp_settings_is_activated, lwpState == 1))

        // man down
        itemList.add(
                LwpSettingBasic(R.string.lwp_settings_man_down, userProperties.manDownEnabled, userProperties.nfcManDown)
                        .put(R.string.lwp_settings_tilt_timer, userProperties.tiltTimer!!, res.getString(R.string.lwp_settings_units_short_seconds))
                        .put(R.string.lwp_settings_degree, userProperties.degreeLimit!!, res.getString(R.string.lwp_settings_units_short_degrees))
        )

        // inactivity
        itemList.add(LwpSettingBasic(R.string.lwp_settings_TRACK_MOVEMENT, userProperties.trackMovementEnabled!!)
                .put(R.string.lwp_settings_inactivity_timer, userProperties.inactivityTimer!!, res.getString(R.string.lwp_settings_units_short_seconds))
        )

        // impact
        itemList.add(LwpSettingBasic(R.string.lwp_settings_IMPACT_DETECTION, userProperties.fallDetectionEnabled!!)
                .put(R.string.lwp_settings_fall_threshold, userProperties.fallThreshold!!, res.getString(R.string.lwp_settings_units_short_g))
                .put(R.string.lwp_settings_free_fall_timer, userProperties.fallTime!!, res.getString(R.string.lwp_settings_units_short_milliseconds))
        )

        // battery
        itemList.add(LwpSettingBasic(R.string.lwp_settings_battery_level_monitor, userProperties.batteryLevelMonitor!!)
                .put(R.string.lwp_settings_battery_level_warning, userProperties.batteryLevelWarning!!, res.getString(R.string.lwp_settings_units_short_percent))
        )

        // battery emergency call
        itemList.add(LwpSettingBasic(R.string.lwp_settings_battery_emergency_call_enabled, userProperties.batteryEmergencyCallEnabled!!)
                .put(R.string.lwp_settings_battery_level_alarm, userProperties.batteryLevelAlarm!!, res.getString(R.string.lwp_settings_units_short_percent))
        )

        //yellow alarm
        itemList.add(LwpSettingBasic(R.string.lwp_settings_YELLOW_ALARM, userProperties.yellowAlarmCheckTime.toInt(), res.getString(R.string.lwp_settings_units_short_seconds))
        )

        // periodical check
        itemList.add(LwpSettingBasic(R.string.lwp_settings_periodic_check, userProperties.periodicCheckEnabled!!)
                .put(R.string.lwp_settings_periodic_timer, userProperties.periodicAlarmDuration!!, res.getString(R.string.lwp_settings_units_short_seconds))
        )
    }
}
