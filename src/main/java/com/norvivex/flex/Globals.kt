/*
 * Gathers the app's string keys, fixed numbers and a logging helper in one singleton object that
 * other code reads directly. Most members are const vals, which are inlined where they are used,
 * so reading them does not initialize Globals. The two phrase keys and the three filter sets are
 * built when the object first initializes, in the order they are written. The filter sets are
 * fixed sets of key strings for other code to test membership against. The four log methods share
 * formatMsg, so every line carries the same tag, the source's class name and its hash code.
 */
package com.norvivex.flex

import android.util.Log
import com.norvivex.flex.utils.Utils
import java.util.Locale

object Globals {
    /**
     * Being const, these numbers are copied into callers when compiled, so a changed value only
     * takes effect in code that is recompiled against it.
     */
    const val PROTOCOL_VERSION = 328972
    const val LOG_TAG = "NORVIVEX"

    const val MAX_TCP_SIZE = 900000

    const val BLUETOOTH_SUPORTED_API = 15
    const val DEFAULT_ID = -1
    const val C_MAIN_CHANNEL_ID = 0

    const val C_EMERGENCY = "emergency"
    const val C_BRIDGE_CHANNEL = "br"
    const val C_REMOTE_ENABLED = "remote_enabled"
    const val C_SELECT_CHANNEL_TO_PTT = "select_channel_to_ptt"
    const val C_SELECT_CHANNEL_TO_PTT_TIMEOUT = "select_channel_to_ptt_timeout"
    const val C_NO_PTT_QUEUE = "no_ptt_queue"
    const val C_DYNAMIC_CALL_CONFIG = "dynamic_call_config"

    const val S_CHANNEL_ZONES = "zones"
    const val S_ENABLE_ZONES = "alzm"
    const val S_SRV_URI = "srv_uri"
    const val S_VERSION = "tlion_version"
    const val S_FORCE_TCP = "force_tcp"
    /**
     * This key has the same string as U_AMBIENCE_LISTENING, so a lookup by either one finds the
     * same entry, and "ambience_listening" is in both configFilterSelf and configFilterAll.
     */
    const val S_REMOTE_CONTROL = "ambience_listening"
    const val S_MCGW_CONFIG = "mcgw_config"

    const val S_RECORDER_SERVER = "recorder_server"
    const val S_RECORDER_KEY = "recorder_key"

    const val IL_SERVER = "il_server"
    const val S_IL_SHARE_INTERVAL = "il_share_interval"
    const val S_IL_ACTIVE = "il_active"
    const val S_EMC_PROJECT = "emc_project"
    const val S_IL_MODE = "il_mode"
    const val S_ALLOW_INDIVIDUAL_CALLS = "allow_individual_calls"
    const val S_ALLOW_MAP = "allow_map"
    const val S_ALLOW_CAD = "allow_cad"
    const val S_ALLOW_LWP = "allow_lwp"
    const val S_LWP_DISP = "lwp_disp"
    const val IL_DEFAULT_USER_ACCESS_KEY = "il_default_user_access_key"
    const val IL_DEFAULT_MANAGER_ACCESS_KEY = "il_default_manager_access_key"
    const val S_STATUS_TABLE = "status_table"
    const val S_ALLOW_E2E = "allow_e2e"
    const val S_ALLOW_HISTORY_REPLAY = "allow_history_replay"
    const val S_ALLOW_PRIORITY = "allow_priority"
    const val S_CALL_QUEUE = "ecq"
    const val S_EMC_ENHANCED_FLOOR = "GB"

    const val S_VBR = "vbr"
    const val S_FEC = "fec"
    const val S_BITRATE = "bitrate"
    const val S_PAKET_LOSS_PERC = "paket_loss_perc"
    const val S_COMPLEXITY = "complexity"

    const val S_VIDEO_ENABLE = "allow_rv"

    const val S_JB1 = "jb1"

    const val S_JB2 = "jb2"

    const val S_REDMINEURI = "redmineUri"

    const val S_REDMINEAPIACCESSKEY = "redmineApiAccessKey"

    const val U_ADIC = "adic"

    const val U_AE2E = "ae2e"
    const val U_AFEATSTAT = "afeatstat"
    const val U_AUDIO_AVAILABLE = "audio_available"
    const val U_ALLOW_MUTE = "allow_mute"

    const val U_ALLOW_SL = "allow_sl"

    const val U_ALLOW_CH = "allow_ch"

    const val U_ALLOW_IH = "allow_ih"

    const val U_ALLOW_U = "allow_u"

    const val U_ALLOW_H = "allow_h"

    const val U_ALLOW_MSG = "allow_msg"

    /**
     * U_ALLOW_RV has the same string as S_VIDEO_ENABLE, so "allow_rv" is in both configFilterSelf
     * and configFilterAll.
     */
    const val U_ALLOW_RV = "allow_rv"

    const val U_ALLOW_LWPL = "allow_lwpl"

    const val U_ALLOW_TR = "allow_tr"

    const val U_ALLOW_SETTINGS = "allow_stngs"
    const val U_A_MTLSTN = "a_mtlstn"

    const val U_SL_TIME = "sl_time"

    const val U_ALLOW_ISL = "allow_isl"

    const val U_AMBIENCE_LISTENING = "ambience_listening"

    const val U_AMBIENCE_LISTENER = "ambience_listener"
    const val U_NOTIFY_AMBIANCE_LISTENING = "alntf"
    const val U_MUTE_EMERGENCY = "mt_em_ntf"
    const val U_RPNTF = "rpntf"
    const val U_MY_NORVIVEX_REPLACE_PTT = "repptt"
    const val U_SHOW_LAST_CHANNEL = "sh_ls_ch"
    const val U_BROADCAST_CALL = "abcall"
    const val U_MAIN_SCREEN_ON_CHANNEL_JOIN = "mnscrch"
    const val U_NAEMSTOP = "naemstop"
    const val U_PICTURE_MASTER = "picture_master"
    const val U_PICTURE_PROVIDER = "picture_provider"
    const val U_PHOTO_STATUS = "photo_status"
    const val U_T_NOACT_IC = "t_noact_ic"
    const val U_CONNECTION_ALARM = "connection_alarm"
    const val U_TOGGLE_PTT = "t_ptt"
    const val U_VIDEO_EMERGENCY = "v_em"
    const val U_VIDEO_ENABLE_V_CALL = "v_call"
    const val U_VIDEO_ENABLE_PTV = "ptv"
    /**
     * U_USER_BRIDGE has the same string as C_BRIDGE_CHANNEL, so the two constants match the same
     * key.
     */
    const val U_USER_BRIDGE = "br"
    const val U_MAX_LIST_LEN = "max_list_len"
    const val U_DISABLE_SCREEN_PTT = "dis_ptt_scrn"
    const val U_EMERGENCY_AUTO_PTT_TIMEOUT = "em_auto_ptt_timeout"
    const val U_ALLOW_MAKE_EMERGENCY = "allow_em"
    const val U_ALLOW_RECEIVE_EMERGENCY = "crisis_team_member"
    const val U_NAME_ALIAS = "name_alias"
    const val U_INCREMENTAL_SOUND = "eiev"
    const val U_SERVICE_USER = "service_user"
    const val U_GROUP = "group"
    const val U_LASTCHANNEL = "lastchannel"
    const val U_EMAIL = "email"
    const val U_A_DEVICE_DETAILS = "a_device_details"
    const val U_PRIORITY = "priority"
    const val U_NO_PTT_BTN = "no_ptt_btn"
    const val U_VOLUME_MAX_IN_ALARM = "volume_max_in_alarm"
    const val U_ALLOW_INDIVIDUAL_CALL = "allow_individual_call"
    const val U_FORBIDDEN_REMOTE_CONTROL = "forbidden_remote_control"
    const val U_ALLOW_MY_NORVIVEX = "shtvw"
    /**
     * U_ALLOW_MAP and S_ALLOW_MAP share "allow_map", and the CAD keys below share "allow_cad" in
     * the same way, so both strings are in configFilterSelf and configFilterAll.
     */
    const val U_ALLOW_MAP = "allow_map"
    const val U_FORBIDDEN_TO_SEND_GPS = "forbidden_to_send_gps"
    const val U_ALLOW_CAD = "allow_cad"
    const val U_ALLOW_GUARD_TOURS = "allow_guard_tours"

    /**
     * These two keys are not const because each appends the result of Utils.generatePhrase(0),
     * computed once when Globals is initialized. They must stay declared above configFilterAll,
     * since object properties initialize in textual order and the set reads both values.
     */
    val U_LOGOUT_PHRASE = "logout_" + Utils.generatePhrase(0)
    val U_ALLOW_LOGOUT_WITH_PHRASE = "allow_logout_with_" + Utils.generatePhrase(0)

    /**
     * These are prefix strings rather than setting keys, and none of them is in any filter set.
     */
    const val CFG_PREFIX_FDX_CHANNEL = "fdx call #"
    const val CFG_PREFIX_PTV_CHANNEL = "ptv call #"
    const val CFG_PREFIX_VIDEO_CHANNEL = "video call #"

    const val U_ALLOW_LONE_WORKER = "allow_lone_worker"


    // Lone worker settings
    // Keys for the settings
    const val LONE_WORKER_STOP = "lone_worker_stop"
    /**
     * These lone-worker and emergency-contact keys, together with LONE_WORKER_STOP just above, are
     * all members of configFilterAll.
     */
    const val LONE_WORKER_WORKING = "lone_worker_working"
    const val LONE_WORKER_MOVEMENT = "lone_worker_movement"
    const val LONE_WORKER_MAN_DOWN = "lone_worker_man_down"
    const val EMERGENCY_EMAIL = "emergency_email"
    const val EMERGENCY_PHONE = "emergency_phone"
    const val EMERGENCY_SMS_PHONE = "emergency_sms_phone"
    const val LONE_ALARM_TIME = "lone_alarm_time"

    /**
     * All seven LWP keys are members of configFilterAll.
     */
    const val LWP_IT = "lwp_it"
    const val LWP_WT = "lwp_wt"
    const val LWP_TT = "lwp_tt"
    const val LWP_A = "lwp_a"
    const val LWP_IMP = "lwp_imp"
    const val LWP_ITH = "lwp_ith"
    const val LWP_ITMS = "lwp_itms"

    // Battery Monitor features
    const val BATTERY_LEVEL_WARNING = "battery_level_warning"
    /**
     * The three battery keys are members of configFilterAll.
     */
    const val BATTERY_LEVEL_ALARM = "battery_level_alarm"
    const val BATTERY_LEVEL_MONITOR = "battery_level_monitor"



    // Whether encryption is used
    var useenc = false

    /**
     * This key is also a member of configFilterAll.
     */
    const val U_EMERGENCY_WARNING_TIME = "emergency_warning_time"


    /**
     * Passing the throwable to Log.e makes the log entry include its stack trace after the
     * formatted message.
     */
    fun logError(src: Any, msg: String, ex: Throwable) {
        Log.e(LOG_TAG, formatMsg(src, msg), ex)
    }

    fun logInfo(src: Any, msg: String) {
        Log.i(LOG_TAG, formatMsg(src, msg))
    }

    fun logWarn(src: Any, msg: String) {
        Log.w(LOG_TAG, formatMsg(src, msg))
    }

    fun logWarn(src: Any, msg: String, ex: Throwable) {
        Log.w(LOG_TAG, formatMsg(src, msg), ex)
    }

    /**
     * With Locale.ENGLISH the number is printed with ASCII digits on any device. %H prints the
     * hash code in lowercase hex. For example, a source of class com.x.Foo with hash code 255 and
     * msg "start" gives "com.x.Foo: start (ff)". The hash code helps tell apart two instances of
     * the same class. javaClass.name gives the JVM name, so a nested class appears as Outer$Inner.
     */
    private fun formatMsg(src: Any, msg: String): String {
        return String.format(Locale.ENGLISH, "%s: %s (%H)", src.javaClass.name, msg, src.hashCode())
    }


    /**
     * Every S_ key declared above is here except S_VERSION, and every C_ key except
     * C_BRIDGE_CHANNEL. The only U_ key is U_ALLOW_ISL. Entries written twice, such as S_IL_MODE
     * and the two recorder keys, are kept once by setOf, so removing one copy changes nothing.
     * S_EMC_PROJECT is also in configFilterAll.
     */
    val configFilterSelf = setOf(
        S_STATUS_TABLE,
        S_JB1,
        S_JB2,
        S_REDMINEURI,
        S_REDMINEAPIACCESSKEY,
        C_REMOTE_ENABLED,
        C_SELECT_CHANNEL_TO_PTT,
        C_SELECT_CHANNEL_TO_PTT_TIMEOUT,
        C_EMERGENCY,
        C_NO_PTT_QUEUE,
        C_DYNAMIC_CALL_CONFIG,
        Globals.S_RECORDER_SERVER,
        Globals.S_RECORDER_KEY,
        Globals.U_ALLOW_ISL,
        Globals.S_ALLOW_LWP,
        Globals.S_ALLOW_INDIVIDUAL_CALLS,
        Globals.S_ALLOW_MAP,
        Globals.S_ALLOW_CAD,
        Globals.S_REMOTE_CONTROL,
        Globals.S_LWP_DISP,
        Globals.S_EMC_PROJECT,
        Globals.S_MCGW_CONFIG,
        Globals.S_IL_ACTIVE,
        Globals.S_IL_SHARE_INTERVAL,
        Globals.S_IL_MODE,
        Globals.S_SRV_URI,
        Globals.S_IL_MODE,
        Globals.IL_SERVER,
        Globals.IL_DEFAULT_USER_ACCESS_KEY,
        Globals.IL_DEFAULT_MANAGER_ACCESS_KEY,
        Globals.S_RECORDER_SERVER,
        Globals.S_RECORDER_KEY,
        Globals.S_VBR,
        Globals.S_FEC,
        Globals.S_BITRATE,
        Globals.S_PAKET_LOSS_PERC,
        Globals.S_COMPLEXITY,
        Globals.S_VIDEO_ENABLE,
        Globals.S_CHANNEL_ZONES,
        Globals.S_ENABLE_ZONES,
        Globals.S_FORCE_TCP,
        Globals.S_ALLOW_E2E,
        Globals.S_ALLOW_HISTORY_REPLAY,
        Globals.S_ALLOW_PRIORITY,
        Globals.S_CALL_QUEUE,
        Globals.S_EMC_ENHANCED_FLOOR
    )


    /**
     * Repeated entries such as U_PRIORITY, U_ALLOW_SL, U_NAEMSTOP, U_ALLOW_SETTINGS and
     * U_AFEATSTAT collapse to one element. Besides the U_ keys, the set holds S_EMC_PROJECT,
     * S_IL_SHARE_INTERVAL and the lone-worker, LWP and battery keys. It also holds the two phrase
     * keys, so its contents depend on what generatePhrase returned at initialization.
     */
    val configFilterAll = setOf(
        S_EMC_PROJECT,
        U_ALLOW_MAKE_EMERGENCY,
        U_ALLOW_RECEIVE_EMERGENCY,
        U_MAX_LIST_LEN,
        U_DISABLE_SCREEN_PTT,
        U_EMERGENCY_AUTO_PTT_TIMEOUT,
        U_PRIORITY,
        U_AMBIENCE_LISTENER,
        U_AMBIENCE_LISTENING,
        U_PICTURE_MASTER,
        U_PICTURE_PROVIDER,
        U_SL_TIME,
        U_ALLOW_SL,
        U_ALLOW_CH,
        U_RPNTF,
        U_NOTIFY_AMBIANCE_LISTENING,
        U_PRIORITY,
        U_A_DEVICE_DETAILS,
        U_ALLOW_MUTE,
        U_ALLOW_SL,
        U_ALLOW_IH,
        U_ALLOW_U,
        U_ALLOW_H,
        U_ALLOW_MSG,
        U_ALLOW_RV,
        U_ALLOW_LWPL,
        U_A_MTLSTN,
        U_SHOW_LAST_CHANNEL,
        U_MUTE_EMERGENCY,
        U_NAEMSTOP,
        U_ALLOW_SETTINGS,
        U_AUDIO_AVAILABLE,
        U_ALLOW_MY_NORVIVEX,
        U_MY_NORVIVEX_REPLACE_PTT,
        U_MAIN_SCREEN_ON_CHANNEL_JOIN,
        U_ALLOW_TR,
        U_T_NOACT_IC,
        U_PHOTO_STATUS,
        U_ALLOW_INDIVIDUAL_CALL,
        U_ADIC,
        U_NAME_ALIAS,
        U_SERVICE_USER,
        U_GROUP,
        U_LASTCHANNEL,
        U_NAEMSTOP,
        U_NO_PTT_BTN,
        U_LOGOUT_PHRASE,
        U_ALLOW_LOGOUT_WITH_PHRASE,
        U_VOLUME_MAX_IN_ALARM,
        U_INCREMENTAL_SOUND,
        U_FORBIDDEN_REMOTE_CONTROL,
        U_AFEATSTAT,
        U_ALLOW_SETTINGS,
        U_AFEATSTAT,
        U_VIDEO_ENABLE_V_CALL,
        U_VIDEO_ENABLE_PTV,
        U_USER_BRIDGE,
        U_VIDEO_EMERGENCY,
        U_TOGGLE_PTT,
        S_IL_SHARE_INTERVAL,
        U_BROADCAST_CALL,
        U_ALLOW_MAP,
        U_ALLOW_CAD,
        U_ALLOW_GUARD_TOURS,
        Globals.U_ALLOW_LONE_WORKER,
        Globals.LONE_WORKER_WORKING,
        Globals.LONE_WORKER_MAN_DOWN,
        Globals.LONE_WORKER_MOVEMENT,
        Globals.LONE_WORKER_STOP,
        Globals.EMERGENCY_PHONE,
        Globals.EMERGENCY_SMS_PHONE,
        Globals.EMERGENCY_EMAIL,
        Globals.U_EMAIL,
        Globals.U_EMERGENCY_WARNING_TIME,
        Globals.U_CONNECTION_ALARM,
        Globals.U_FORBIDDEN_TO_SEND_GPS,

        Globals.LWP_A,
        Globals.LWP_TT,
        Globals.LWP_WT,
        Globals.LWP_IT,
        Globals.LWP_IMP,
        Globals.LWP_ITH,
        Globals.LWP_ITMS,
        Globals.U_AE2E,
        Globals.LONE_ALARM_TIME,
        Globals.BATTERY_LEVEL_WARNING,
        Globals.BATTERY_LEVEL_ALARM,
        Globals.BATTERY_LEVEL_MONITOR

        )


    /**
     * Each of these four keys is also in configFilterAll, so a key found here is always found
     * there as well.
     */
    val configFilterOffline = setOf(U_NAME_ALIAS,
    U_ALLOW_INDIVIDUAL_CALL,
    U_ADIC,
    U_SERVICE_USER
    )
}
