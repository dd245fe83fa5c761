/*
 * Identifies the kinds of lone-worker messages and converts between four forms of each: the
 * integer value, a four-letter code from toString, a string resource id from label, and the
 * EmergencyEventType handled by convert. getByValue and getByString invert value and toString.
 * Together with convert, they fall back to Default on any unmatched input. label throws for Dummy,
 * the one constant it does not list.
 */
package com.norvivex.flex.features.lwp_list.helper

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.R

/**
 * Enumerator that describes possible message subtypes
 */
enum class MessageSubtype constructor(val value: Int) {
    /**
     * Fallback result of getByValue, getByString and convert. Its four-letter code is DFLT, which
     * getByString maps back to Default through its else branch.
     */
    Default(0),
    Email(1),
    ConnectionEstablished(2),
    EmergencySOS(3),
    EmergencyManDown(4),
    EmergencyNoMotion(5),
    EmergencyPeriodicCheck(6),
    EmergencyImpact(7),
    EmergencyBatteryWarning(8),
    EmergencyBatteryAlarm(9),
    EmergencyConnectionLost(10),
    MaximumStayTimerElapsed(11),
    PassingIn(12),
    PassingOut(13),
    Connection(14),
    EmptyZone(15),
    YellowAlarm(16),
    /**
     * convert never yields this constant, since FALL maps to EmergencyImpact. Of the lookups, only
     * getByValue(17) and getByString("EMFL") return it.
     */
    EmergencyFall(17),

    /**
     * Reading label on Dummy throws RuntimeException. toString gives DFLT, which getByString turns
     * into Default, so Dummy does not survive a string round trip. getByValue(-1) still returns
     * it.
     */
    Dummy(-1);

    /**
     * Get resource id of string with user-readable name of enumerator.
     *
     * @return [Int] id
     */
    val label: Int
        get() = when (this) {
            // Evaluated on every access with a when, and every constant except Dummy has an entry.
            MessageSubtype.Email -> R.string.e_email
            MessageSubtype.ConnectionEstablished -> R.string.e_connection_established
            MessageSubtype.EmergencySOS -> R.string.e_sos
            MessageSubtype.EmergencyManDown -> R.string.e_mandown
            MessageSubtype.EmergencyNoMotion -> R.string.e_no_motion
            MessageSubtype.EmergencyPeriodicCheck -> R.string.e_per_check
            MessageSubtype.EmergencyImpact -> R.string.e_impact
            MessageSubtype.EmergencyFall -> R.string.e_fall
            MessageSubtype.EmergencyBatteryWarning -> R.string.e_battery_warning
            MessageSubtype.EmergencyBatteryAlarm -> R.string.e_battery_alarm
            MessageSubtype.EmergencyConnectionLost -> R.string.e_connection_lost
            MessageSubtype.MaximumStayTimerElapsed -> R.string.e_max_stay
            MessageSubtype.PassingIn -> R.string.e_passing_in
            MessageSubtype.PassingOut -> R.string.e_passing_out
            MessageSubtype.Connection -> R.string.e_connection
            MessageSubtype.YellowAlarm -> R.string.e_yellow_alarm
            MessageSubtype.EmptyZone -> R.string.e_empty_zone
            MessageSubtype.Default -> R.string.s_default
            else -> throw RuntimeException("Impossible state - no resource for this value of enumerator")
        }

    /**
     * Get short literal description of enumerator.
     */
    override fun toString(): String =
            when (this) {
                // Each code here is four letters, and getByString holds the reverse table. So for
                // every listed member a round trip returns the same constant, for example
                // EmergencyFall to EMFL and back.
                EmergencySOS -> "EMSS"
                EmergencyManDown -> "EMMD"
                EmergencyNoMotion -> "EMNM"
                EmergencyPeriodicCheck -> "EMPC"
                EmergencyImpact -> "EMIM"
                EmergencyBatteryWarning -> "EMBW"
                EmergencyBatteryAlarm -> "EMBA"
                EmergencyConnectionLost -> "EMCL"
                MaximumStayTimerElapsed -> "MSTE"
                PassingIn -> "PAIN"
                PassingOut -> "POUT"
                Connection -> "CONN"
                EmptyZone -> "EMZN"
                Email -> "EMEM"
                EmergencyFall -> "EMFL"
                ConnectionEstablished -> "CEST"
                YellowAlarm -> "EMYA"
                else -> "DFLT"
            }

    companion object {

        /**
         * Convert [EmergencyEventType] to [MessageSubtype].
         *
         * @param type - [EmergencyEventType] that is demanded to convert
         *
         * @return [MessageSubtype]
         */
        fun convert(type: EmergencyEventType): MessageSubtype = when (type) {
            // Event types not named below map to Default.
            EmergencyEventType.YELLOW_ALARM -> YellowAlarm
            EmergencyEventType.PERIODIC_CHECK -> EmergencyPeriodicCheck
            EmergencyEventType.FALL -> EmergencyImpact
            EmergencyEventType.MANDOWN -> EmergencyManDown
            EmergencyEventType.MOVEMENT -> EmergencyNoMotion
            EmergencyEventType.BATTERY_ALARM -> EmergencyBatteryAlarm
            EmergencyEventType.BATTERY_WARNING -> EmergencyBatteryWarning
            EmergencyEventType.SOS -> EmergencySOS
            EmergencyEventType.DISCONNECT -> EmergencyConnectionLost
            else -> Default
        }

        /**
         * Get [MessageSubtype] by it's integer value.
         *
         * @param value - value for which [MessageSubtype] should be searched
         *
         * @return [MessageSubtype] if suitable enumerator was found; else - [MessageSubtype.Default]
         */
        fun getByValue(value: Int): MessageSubtype {

            // Scans all constants in declaration order. The values are distinct, so at most one
            // matches, and an unknown value such as 99 returns Default.
            for (item in values()) {
                if (item.value == value) return item
            }
            return Default
        }

        /**
         * Get [MessageSubtype] by it's string value.
         *
         * @param value - value for which [MessageSubtype] should be searched
         *
         * @return [MessageSubtype] if suitable enumerator was found; else - [MessageSubtype.Default]
         */
        fun getByString(value: String?): MessageSubtype {

            // Rejects null and wrong lengths before the lookup table. Matching is case-sensitive,
            // so "emss" and "EMS" both yield Default.
            if (value == null || value.length != 4) return Default

            return when (value) {
                "EMSS" -> EmergencySOS
                "EMMD" -> EmergencyManDown
                "EMNM" -> EmergencyNoMotion
                "EMPC" -> EmergencyPeriodicCheck
                "EMIM" -> EmergencyImpact
                "EMFL" -> EmergencyFall
                "EMBW" -> EmergencyBatteryWarning
                "EMBA" -> EmergencyBatteryAlarm
                "EMCL" -> EmergencyConnectionLost
                "EMEM" -> Email
                "EMYA" -> YellowAlarm
                "EMZN" -> EmptyZone
                "MSTE" -> MaximumStayTimerElapsed
                "PAIN" -> PassingIn
                "POUT" -> PassingOut
                "CONN" -> Connection
                "CEST" -> ConnectionEstablished
                else -> Default
            }
        }
    }
}
