/*
 * Enumerates the sensor checks, each carrying a sort number and Android resource ids for its icon,
 * title and hint text. The num values do not follow declaration order, so sorting by ordinal and
 * sorting by num give different sequences. The nested Comparator sorts by num, which gives the
 * display order.
 */
package com.norvivex.flex.loneworker.mvp.tests.beans

import com.norvivex.flex.loneworker.R

/**
 * icon, title and hint hold R resource ids, not text. num is the key used by Comparator, and the
 * entries below use each value from 0 to 10 once.
 */
enum class SensorCheckStep(val num: Int, val icon: Int, val title: Int, val hint: Int) {
    EMERGENCY_CALL(
            num = 0,
            icon = R.drawable.ic_vect_circle,
            title = R.string.maptool_sensor_check_emergency_call,
            hint = R.string.maptool_sensor_check_emergency_call_hint
    ),
    PANIC_CALL(
            num = 1,
            icon = R.drawable.ic_sensor_check_panic_call_sms,
            title = R.string.maptool_sensor_check_panic_call,
            hint = R.string.maptool_sensor_check_panic_call_hint
    ),
    YELLOW_ALARM(
            num = 2,
            icon = R.drawable.ic_sensor_check_yellow_alarm,
            title = R.string.maptool_sensor_check_yellow_alarm,
            hint = R.string.maptool_sensor_check_yellow_alarm_hint
    ),
    MAN_DOWN(
            num = 3,
            icon = R.drawable.ic_sensor_check_mandown,
            title = R.string.maptool_sensor_check_mandown,
            hint = R.string.maptool_sensor_check_mandown_hint
    ),
    MOVEMENT(
            num = 4,
            icon = R.drawable.ic_sensor_check_movement,
            title = R.string.maptool_sensor_check_movement,
            hint = R.string.maptool_sensor_check_movement_hint
    ),
    /**
     * Declared sixth but given num 8, so a num sort places it after CONNECTION (7) and before
     * Bluetooth (9).
     */
    FALL(
            num = 8,
            icon = R.drawable.ic_sensor_check_fall_down,
            title = R.string.maptool_sensor_check_impact,
            hint = R.string.maptool_sensor_check_fall_hint
    ),
    BATTERY_LEVEL(
            num = 6,
            icon = R.drawable.ic_sensor_check_battery_alarm,
            title = R.string.maptool_sensor_check_battery,
            hint = R.string.maptool_sensor_check_battery_hint
    ),
    CONNECTION(
            num = 7,
            icon = R.drawable.ic_sensor_check_disconnect,
            title = R.string.maptool_sensor_check_disconnect,
            hint = R.string.maptool_sensor_check_disconnect_hint
    ),
    /**
     * Declared late, but num 5 places it between MOVEMENT (4) and BATTERY_LEVEL (6) when sorted.
     */
    GPS(
            num = 5,
            icon = R.drawable.ic_sensor_check_gps,
            title = R.string.maptool_sensor_check_gps,
            hint = R.string.maptool_sensor_check_gps_hint
    ),
    Bluetooth(
            num = 9,
            icon = R.drawable.ic_sensor_check_bluetooth,
            title = R.string.maptool_sensor_check_bluetooth,
            hint = R.string.maptool_sensor_check_bluetooth_hint
    ),
    WiFi(
            num = 10,
            icon = R.drawable.ic_sensor_check_wifi,
            title = R.string.maptool_sensor_check_wifi,
            hint = R.string.maptool_sensor_check_wifi_hint);

    /**
     * Orders steps by ascending num, and a null step counts as num 0.
     */
    class Comparator : java.util.Comparator<SensorCheckStep> {
        /**
         * The subtraction cannot overflow for nums this small. For example, comparing FALL (8)
         * with GPS (5) gives 3, so GPS sorts first. null against EMERGENCY_CALL gives 0, so they
         * compare as equal.
         */
        override fun compare(o1: SensorCheckStep?, o2: SensorCheckStep?): Int =
                (o1?.num ?: 0) - (o2?.num ?: 0)
    }
}
