/*
 * Gives typed read and write access to the app's default SharedPreferences, with one companion key
 * constant for each stored value. The constructor opens the preference file and reads a few
 * resource strings and a touch-screen check once; later getters compare stored values against
 * these cached strings. Getters return stored values or a fixed default, and some combine several
 * keys or flags: for example, auto-login and password reads depend on the save-password flag.
 * Setters commit through apply(), so the in-memory value changes at once and the disk write
 * happens later. Video getters use a per-stream profile to choose between built-in numbers and
 * custom stored values.
 */
package com.norvivex.flex

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.norvivex.flex.utils.Utils

import java.util.ArrayList
import java.util.StringTokenizer

/**
 * The Context is a plain constructor parameter, not a property, so it is used only during init and
 * no reference to it is kept.
 */
class Settings(ctx: Context) {

    /**
     * Selects which of the three per-stream key sets (profile, screen hint, resolution, bitrate,
     * framerate) a video getter reads; each video method maps it with an exhaustive when.
     */
    enum class VideoType {
        VIDEO_PTV, VIDEO_CALL, VIDEO_EM
    }

    companion object {
        const val PREF_SOUND_SCHEME = "sound_scheme"
        const val PREF_EVENT_SOUNDS = "eventsounds"
        const val PREF_PTT_START_TONE = "ptt_start_tone"
        const val PREF_INDIVIDUAL_CALL_ON_PTT = "use_individualcall_onptt"
        const val PREF_VOLUME_DWN_PTT = "useVolumeDownAsPtt"
        const val PREF_POUND_AS_PTT = "usePoundAsPtt"
        const val PREF_PTT2_ACTION = "ptt2_option"
        const val PREF_PTT2_GROUP = "ptt2_group"
        const val PREF_PTT_MEDIA_BUTTON = "ptt_media_button"
        const val PREF_FT_PORT = "ft_port_b"
        const val EARPHONE_OPTIONS = "earphone_options2"
        const val PREF_USER_DIG_KB = "userdigkb"
        const val PREF_CHANNEL_DIG_KB = "channeldigkb"
        const val PREF_FONT_SIZE = "font_size"
        const val FULLSCREEN_INCOMING_EMERGENCY = "fullscreen_incoming_emergency"
        const val PRF_USE_SYNTHESIZE_SPEECH = "use_synthesize_speech_from_text"
        const val PRF_USE_SYNTHESIZE_SPEECH_FOR_GROUP = "use_synthesize_speech_from_text_for_group"
        const val PRF_TEXT_SPEECH_LIMIT = "text_speech_limit"
        const val PRF_USE_VIBRATE_ON_CALL = "use_vibrate_on_call"
        const val PREF_LOGIN = "autologin"

        const val PREF_ALLOW_LOG = "prefs_allow_log"
        const val PREF_ASK_ALLOW_LOG = "prefs_allow_log_ask"

        const val PREF_EMC_VERSION = "prefs_select_emc_version"
        const val PREF_EMC_ENHANCED_FLOOR = "prefs_select_emc_enhanced_flag"
        const val PREF_TLS_VERSION = "prefs_select_tls_version"
        const val PREF_BT_INDOOR_MODE = "prefs_select_bt_mode_indoor"

        const val PREF_NAME_ALIAS_ENABLE = "name_alias_enable"

        const val PREF_TTS = "tts"
        const val PREF_TTS_SETTINGS = "android_tts_settings"
        const val PREF_TTS_SUPPORT = "tts_support"

        const val PREF_SAVE_CONNECT_INTENT = "save_connect_intent"
        const val PREF_BT_HEADSET_MODE = "bt_headset_mode"
        const val PREF_BT_DEVICE_UUID = "bt_device_uuid"

        const val PREF_REMOTE_CONTROL_AUDIO_ALWAYS = "remote_control_audio_accept_always"
        const val PREF_REMOTE_CONTROL_VIDEO_ALWAYS = "remote_control_video_accept_always"

        const val PREF_VIDEO_PROFILE_PTV = "video_profile_ptv"
        const val PREF_VIDEO_PROFILE_VIDEO_CALL = "video_profile_video_call"
        const val PREF_VIDEO_PROFILE_VIDEO_EM = "video_profile_video_em"

        const val PREF_VIDEO_SCREEN_HINT_PTV = "video_screen_hint_ptv"
        const val PREF_VIDEO_SCREEN_HINT_VIDEO_CALL = "video_screen_hint_video_call"
        const val PREF_VIDEO_SCREEN_HINT_VIDEO_EM = "video_screen_hint_video_em"

        const val PREF_VIDEO_RESOLUTION_PTV = "video_custom_resolution_ptv"
        const val PREF_VIDEO_RESOLUTION_VIDEO_CALL = "video_custom_resolution_video_call"
        const val PREF_VIDEO_RESOLUTION_VIDEO_EM = "video_custom_resolution_video_em"

        const val PREF_VIDEO_BITRATE_PTV = "video_custom_bitrate_ptv"
        const val PREF_VIDEO_BITRATE_VIDEO_CALL = "video_custom_bitrate_video_call"
        const val PREF_VIDEO_BITRATE_VIDEO_EM = "video_custom_bitrate_video_em"

        const val PREF_VIDEO_FRAMERATE_PTV = "video_custom_framerate_ptv"
        const val PREF_VIDEO_FRAMERATE_VIDEO_CALL = "video_custom_framerate_video_call"
        const val PREF_VIDEO_FRAMERATE_VIDEO_EM = "video_custom_framerate_video_em"

        /**
         * Not a const because its value comes from a runtime call; it is computed once, when the
         * companion object is first initialised.
         */
        val PREF_ENC_PTT = Utils.generatePhrase(1) + "_ptt"
        val PREF_ENC_MSG = Utils.generatePhrase(1) + "_msg"
        const val PREF_TRAFFIC = "traffic"
        const val PREF_HOT_BUTTONS = "hot_buttons"
        const val PREF_HOT_BUTTONS_SHOW_EMERGENCY = "hot_buttons_show_emergency"
        const val PREF_HOT_BUTTONS_SHOW_CONTEXT = "hot_buttons_show_context"
        const val PREF_AUDIO_PTT_AUTO_TEST = "audio_ptt_auto_test"
        const val PREF_AUDIO_PTT_AUTO_TEST_SOURCE = "audio_ptt_auto_test_source"
        const val PREF_AUDIO_PTT_AUTO_TEST_PTT_DOWN_INTERVAL = "audio_ptt_auto_test_ptt_down"
        const val PREF_AUDIO_PTT_AUTO_TEST_PTT_UP_INTERVAL = "audio_ptt_auto_test_ptt_up"
        /**
         * Kept as a String because the interval getters store and return text rather than numbers.
         */
        const val PREF_AUDIO_PTT_AUTO_TEST_PTT_DEFAULT_INTERVAL = "5"

        const val PREF_LOCK_CONNECTION_SETTINGS = "lock_connetion_settings"
        const val PREF_SAVE_USERPHRASE = "userphrase_save"
        const val PREF_SAVE_USERPHRASE_ASK = "userphrase_save_ask"

        const val PREF_USE_HW_INTENTS = "use_hw_intents"
        const val PREF_USE_HW_INTENTS_PTT = "use_hw_intents_ptt"
        const val PREF_USE_HW_INTENTS_SOS = "use_hw_intents_sos"
        const val PREF_USE_HW_INTENTS_CHANNEL = "use_hw_intents_channel"
        const val PREF_USE_HW_INTENTS_CHANNEL_REVERSE = "use_hw_intents_channel_reverse"
        const val PREF_USE_HW_INTENTS_PTT_AS_SOS = "use_hw_intents_ptt_as_sos"
        const val PREF_USE_DOUBLE_CLICK_FOR_EMERGENCY = "use_double_click_for_emergency"

        const val PREF_USE_INDOOR_DEEPMAP = "use_indoor_deepmap"
        const val PREF_USE_INDOOR_DEEPMAP_DEMO = "use_indoor_deepmap_demo"
        const val PREF_USE_LOCAL_TILE_SOURCE = "use_local_tile_source"

        const val PREF_LOCAL = "local"
        const val PREF_REDUNDANT = "redundant"
        const val PREF_SERVER = "server"
        const val PREF_PORT = "port"
        const val PREF_VERSION_BRANCH = "version_branch"
        const val PREF_DIRECT_GROUP = "group"
        const val PREF_BOOT = "boot"
        const val PREF_USER = "username"
        const val PREF_USERPHRASE = "userphrase"
        const val PREF_HASH_USERPHRASE = "huserphrase"
        const val PREF_LOGIN_SUCCESSFULL = "login_successful"
        const val PREF_FAVORITES = "favorites_list"
        const val VOLUME_GAIN = "volume_level"
        const val MAX_ZOOM_LEVEL = "zoom_level"
        const val PREF_DEC_WORD = "dec_word"
        const val PREF_ENC_WORD = "enc_word"
        /**
         * Same key text as PREF_PTT_MEDIA_BUTTON, so setMediaPttEnabled and
         * isHWIntents_PTT_MEDIA_BUTTON read and write the same stored flag.
         */
        const val PREF_MEDIA_PTT = "ptt_media_button"

        const val SCREEN_APP_LOCK = "screen_app_lock"
        const val LOCK_SETTINGS_SCREEN = "lock"

        const val LWP_ENDLESS_NO_DISPATCHER_TONE = "lwp_endless_no_dispatcher_tone"
        const val ENDLESS_PTT_BUSY_TONE = "endless_busy_tone"

        const val USER_BOOK_PRIVATE_MODE = "user_book_private_mode"
        const val SELECT_ORIENTATION = "select_orientation"
        const val SHORTCUTS_BLOCK_BACK = "shortcuts_block_back"
        const val SHORTCUTS_SHOW_PTT_BTN = "shortcuts_show_ptt_btn"

        const val DEFAULT_LOCAL = false
        const val DEFAULT_REDUNDANT = false
        const val DEFAULT_SERVER = ""
        /**
         * Port and direct group defaults are strings because both are stored with putString and
         * read with getString.
         */
        const val DEFAULT_PORT = "65000"
        const val DEFAULT_DIRECT_GROUP = "65000"
        const val DEFAULT_USER = ""
        const val DEFAULT_USERPHRASE = ""
        const val DEFAULT_EVENT_SOUNDS = true
        const val DEFAULT_FT_PORT = "4000"
        const val DEFAULT_ALIAS_ENABLE = false
        const val DEFAULT_PTT_MEDIA = false
        const val DEFAULT_USE_LOCAL_TILE_SOURCE = false
        const val DEFAULT_AUDIO_PTT_AUTO_TEST_SOURCE = "OSR"
    }

    /**
     * The app-wide default preference file, so values written under these keys by preference
     * screens are seen here too.
     */
    private val preferences: SharedPreferences
    /**
     * These resource strings are read once in init; the EMC, TLS, indoor-mode and app-mode getters
     * compare stored strings to them for equality.
     */
    private val appModePTT: String
    private val appModeSMART: String
    private val emcVersionOld: String
    private val emcVersionNew: String
    private val newTlsVersion: String
    private val iBeaconsIndoorMode: String
    /**
     * Cached once at construction and used only to force hot buttons off on devices Utils reports
     * as having no touch input.
     */
    private val hasNotTouch: Boolean

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        appModePTT = ctx.resources.getString(R.string.app_mode_PTT)
        appModeSMART = ctx.resources.getString(R.string.app_mode_SMART)
        emcVersionOld = ctx.resources.getString(R.string.emc_old)
        emcVersionNew = ctx.resources.getString(R.string.emc_new)
        newTlsVersion = ctx.resources.getString(R.string.tls_new)
        iBeaconsIndoorMode = ctx.resources.getString(R.string.bt_ibeacons)

        hasNotTouch = Utils.hasNoTouch(ctx)
    }

    /**
     * Reads the same PREF_SERVER key as getServer, so the two always return the same value.
     */
    fun getPrefLocalTmanager(): String = preferences.getString(PREF_SERVER, DEFAULT_SERVER)!!

    fun getPrefLockConnectionSettings(): Boolean {
        return preferences.getBoolean(PREF_LOCK_CONNECTION_SETTINGS, false)
    }

    fun getUseLocalTiles(): Boolean {
        return preferences.getBoolean(PREF_USE_LOCAL_TILE_SOURCE, DEFAULT_USE_LOCAL_TILE_SOURCE)
    }

    fun setNameAliasEnabled(alias_enable: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(PREF_NAME_ALIAS_ENABLE, alias_enable)
        editor.apply()
    }

    fun getNameAliasEnabled(): Boolean {
        return preferences.getBoolean(PREF_NAME_ALIAS_ENABLE, DEFAULT_ALIAS_ENABLE)
    }

    fun setUserName(userName: String) {
        val editor = preferences.edit()
        editor.putString(PREF_USER, userName)
        editor.apply()
    }

    fun getUserName(): String {
        return preferences.getString(PREF_USER, DEFAULT_USER)!!
    }

    fun setMediaPttEnabled(isEnabled: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(PREF_MEDIA_PTT, isEnabled)
        editor.apply()
    }

    fun getMediaPttEnabled(): Boolean {
        return preferences.getBoolean(PREF_MEDIA_PTT, DEFAULT_PTT_MEDIA)
    }

    /**
     * Defaults to true, so the save-password prompt is asked until something stores false.
     */
    fun isAskSavePassword(): Boolean {
        return preferences.getBoolean(PREF_SAVE_USERPHRASE_ASK, true)
    }

    fun isSavePassword(): Boolean {
        return preferences.getBoolean(PREF_SAVE_USERPHRASE, false)
    }

    /**
     * Gives an empty string while saving is off, even if an earlier session stored a password
     * under PREF_USERPHRASE.
     */
    fun getPassword(): String {
        return if (isSavePassword()) preferences.getString(PREF_USERPHRASE, DEFAULT_USERPHRASE)!! else ""
    }

    fun setPassword(password: String) {
        // Writes are dropped silently unless the save flag is already true, so that flag must be
        // stored before a password is passed here.
        if (!isSavePassword()) {
            return
        }
        val editor = preferences.edit()
        editor.putString(PREF_USERPHRASE, password)
        editor.apply()
    }

    fun getHashpassword(): String {
        // Follows the same gating as getPassword: an empty string when saving is off, no matter
        // what is stored.
        return if (isSavePassword()) preferences.getString(PREF_HASH_USERPHRASE, DEFAULT_USERPHRASE)!! else ""
    }

    fun setHashpassword(password: String) {
        // Dropped like setPassword when saving is off, so the hashed value is stored only after
        // the save flag is set.
        if (!isSavePassword()) {
            return
        }
        val editor = preferences.edit()
        editor.putString(PREF_HASH_USERPHRASE, password)
        editor.apply()
    }

    fun getServer(): String {
        return preferences.getString(PREF_SERVER, DEFAULT_SERVER)!!
    }

    fun setServer(server: String) {
        val editor = preferences.edit()
        editor.putString(PREF_SERVER, server)
        editor.apply()
    }

    fun getPort(): String {
        return preferences.getString(PREF_PORT, DEFAULT_PORT)!!
    }

    fun setPort(port: String) {
        val editor = preferences.edit()
        editor.putString(PREF_PORT, port)
        editor.apply()
    }

    /**
     * Stores the number as decimal text so getPort can read it with getString; a value stored as
     * Int under the same key would make getString throw ClassCastException.
     */
    fun setPort(port: Int) {
        val editor = preferences.edit()
        editor.putString(PREF_PORT, Integer.toString(port))
        editor.apply()
    }

    fun getLocalGroup(): String {
        return preferences.getString(PREF_DIRECT_GROUP, DEFAULT_DIRECT_GROUP)!!
    }

    fun startAtBoot(): Boolean {
        return preferences.getBoolean(PREF_BOOT, false)
    }

    fun setStartAtBoot(startAtBoot: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(PREF_BOOT, startAtBoot)
        editor.apply()
    }

    /**
     * The default "always_one" applies only when the key has never been stored.
     */
    fun getEarphoneOption(): String {
        return preferences.getString(EARPHONE_OPTIONS, "always_one")!!
    }

    fun isUserDigKbEnabled(): Boolean {
        return preferences.getBoolean(PREF_USER_DIG_KB, false)
    }

    fun isChannelDigKbEnabled(): Boolean {
        return preferences.getBoolean(PREF_CHANNEL_DIG_KB, false)
    }

    fun isFullscreenEmergencyEnabled(): Boolean {
        return preferences.getBoolean(FULLSCREEN_INCOMING_EMERGENCY, false)
    }

    fun isTtsEnabled(): Boolean {
        return preferences.getBoolean(PREF_TTS, true)
    }

    /**
     * StringTokenizer skips empty tokens, so a stored "a;;b;" gives [a, b], and a missing key or
     * an empty string gives an empty list.
     */
    fun getFavorites(): List<String> {
        val result = ArrayList<String>()
        val favoritesList = preferences.getString(PREF_FAVORITES, "")
        val st = StringTokenizer(favoritesList, ";")
        while (st.hasMoreTokens()) {
            result.add(st.nextToken())
        }
        return result
    }

    /**
     * Every entry gets a trailing ';', so [a, b] is stored as "a;b;". An entry that contains ';'
     * is split into several on read, and empty entries disappear.
     */
    fun setFavorites(favoriteList: List<String>) {
        val sb = StringBuilder()
        for (favorite in favoriteList) {
            sb.append(favorite)
            sb.append(';')
        }
        val editor = preferences.edit()
        editor.putString(PREF_FAVORITES, sb.toString())
        editor.apply()
    }

    fun setLoginSuccessful(successful: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(PREF_LOGIN_SUCCESSFULL, successful)
        editor.apply()
    }

    /**
     * Both the save-password flag and the autologin flag must be true; storing autologin alone has
     * no effect while saving is off.
     */
    fun autoLogin(): Boolean {
        return isSavePassword() && preferences.getBoolean(PREF_LOGIN, false)
    }

    fun setAutoLogin(auto: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(PREF_LOGIN, auto)
        editor.apply()
    }

    /**
     * Returned as text, with default "1"; callers do any numeric conversion.
     */
    fun getVolumeGain(): String {
        return preferences.getString(VOLUME_GAIN, "1")!!
    }

    fun isUseSynthesizeSpeech(): Boolean {
        return preferences.getBoolean(PRF_USE_SYNTHESIZE_SPEECH, false)
    }

    fun getTextSpeechLimit(): Int {
        // Stored as text; Integer.parseInt throws NumberFormatException if the stored value is not
        // a decimal integer. A missing key gives 0.
        return Integer.parseInt(preferences.getString(PRF_TEXT_SPEECH_LIMIT, "0"))
    }

    fun isUseSynthesizeSpeechForGroup(): Boolean {
        return preferences.getBoolean(PRF_USE_SYNTHESIZE_SPEECH_FOR_GROUP, false)
    }

    fun isUseVibrateOnCall(): Boolean {
        return preferences.getBoolean(PRF_USE_VIBRATE_ON_CALL, false)
    }

    fun isUseIndoorDeepMap(): Boolean {
        return preferences.getBoolean(PREF_USE_INDOOR_DEEPMAP, false)
    }

    val isUseIndoorDeepMapDemo: Boolean
        get() = preferences.getBoolean(
            PREF_USE_INDOOR_DEEPMAP_DEMO,
            false
        )

    /**
     * The enhanced-floor flag overrides the version choice. A missing version key defaults to the
     * new version string, so the result is true only when the old version is stored and the flag
     * is off.
     */
    val isOldEmcVersion: Boolean
        get() = !isEmcEnhancedFloor && preferences.getString(
            PREF_EMC_VERSION,
            emcVersionNew
        ) == emcVersionOld

    val isEmcEnhancedFloor: Boolean
        get() = preferences.getBoolean(
            PREF_EMC_ENHANCED_FLOOR,
            false
        )

    fun setEmcEFFlag(flag: Boolean) {
        // Writes only when the value differs from the stored one, which avoids an apply() call
        // that would change nothing.
        if (flag != isEmcEnhancedFloor) {
            preferences.edit().putBoolean(PREF_EMC_ENHANCED_FLOOR, flag).apply()
        }
    }

    val isAllowLog: Boolean
        get() = preferences.getBoolean(PREF_ALLOW_LOG, true)

    val isAskAllowLog: Boolean
        get() = preferences.getBoolean(PREF_ASK_ALLOW_LOG, true)

    /**
     * A missing key counts as the new version; any stored value other than the tls_new resource
     * string gives false.
     */
    val isNewTlsVersion: Boolean
        get() = preferences.getString(PREF_TLS_VERSION, newTlsVersion) == newTlsVersion

    /**
     * True only when the stored mode exactly equals the bt_ibeacons resource string.
     */
    val isIBeaconsIndoorBRMode: Boolean
        get() = preferences.getString(PREF_BT_INDOOR_MODE, "") == iBeaconsIndoorMode

    /**
     * Both app-mode flags are constants and read no preference, so getAppMode always returns
     * appModeSMART.
     */
    val isAppModePTT: Boolean
        get() = false

    val isAppModeSMART: Boolean
        get() = true

    fun getAppMode(): String {
        return if (isAppModePTT) appModePTT else appModeSMART
    }

    /**
     * Missing keys give "optimal"; the resolution, bitrate and framerate getters branch on this
     * text.
     */
    fun videoProfile(vt: VideoType): String {

        val KEY = when (vt) {
            VideoType.VIDEO_PTV -> PREF_VIDEO_PROFILE_PTV
            VideoType.VIDEO_CALL -> PREF_VIDEO_PROFILE_VIDEO_CALL
            VideoType.VIDEO_EM -> PREF_VIDEO_PROFILE_VIDEO_EM
        }

        return preferences.getString(KEY, "optimal")!!
    }

    fun videoScreenHint(vt: VideoType): Boolean {

        val KEY = when (vt) {
            VideoType.VIDEO_PTV -> PREF_VIDEO_SCREEN_HINT_PTV
            VideoType.VIDEO_CALL -> PREF_VIDEO_SCREEN_HINT_VIDEO_CALL
            VideoType.VIDEO_EM -> PREF_VIDEO_SCREEN_HINT_VIDEO_EM
        }

        return preferences.getBoolean(KEY, false)
    }

    /**
     * Only the "custom" profile reads the stored value. Every other profile, known or not, gives
     * 320; for example "high" gives 320, and "custom" with "640" stored gives 640. parseInt throws
     * on non-numeric text.
     */
    fun videoResolution(vt: VideoType): Int {

        val KEY = when (vt) {
            VideoType.VIDEO_PTV -> PREF_VIDEO_RESOLUTION_PTV
            VideoType.VIDEO_CALL -> PREF_VIDEO_RESOLUTION_VIDEO_CALL
            VideoType.VIDEO_EM -> PREF_VIDEO_RESOLUTION_VIDEO_EM
        }

        when (videoProfile(vt)) {
            "custom" -> return preferences.getString(KEY, "320")?.let { Integer.parseInt(it) } ?: 320
        }

        return 320
    }

    /**
     * Built-in table: optimal 200, low 100, high 500. "custom" reads the stored text (default
     * "200"), and any other profile text gives 200.
     */
    fun videoBitrate(vt: VideoType): Int {

        val KEY = when (vt) {
            VideoType.VIDEO_PTV -> PREF_VIDEO_BITRATE_PTV
            VideoType.VIDEO_CALL -> PREF_VIDEO_BITRATE_VIDEO_CALL
            VideoType.VIDEO_EM -> PREF_VIDEO_BITRATE_VIDEO_EM
        }

        when (videoProfile(vt)) {
            "custom" -> return preferences.getString(KEY, "200")?.let { Integer.parseInt(it) } ?: 200
            "optimal" -> return 200
            "low" -> return 100
            "high" -> return 500
        }

        return 200
    }

    /**
     * Built-in table: optimal 20, low 7, high 30. "custom" parses the stored text (default "20"),
     * and any other profile gives 20; for example a "low" PTV profile gives 7.
     */
    fun videoFramerate(vt: VideoType): Int {

        val KEY = when (vt) {
            VideoType.VIDEO_PTV -> PREF_VIDEO_FRAMERATE_PTV
            VideoType.VIDEO_CALL -> PREF_VIDEO_FRAMERATE_VIDEO_CALL
            VideoType.VIDEO_EM -> PREF_VIDEO_FRAMERATE_VIDEO_EM
        }

        when (videoProfile(vt)) {
            "custom" -> return preferences.getString(KEY, "20")?.let { Integer.parseInt(it) } ?: 20
            "optimal" -> return 20
            "low" -> return 7
            "high" -> return 30
        }

        return 20
    }

    fun getServiceUrl(): String {

        var result: String? = preferences.getString("srv_uri", "")

        // no custom uri - will generate
        if (result == null || result.length == 0) {
            // With no stored URI and no server there is nothing to build a URL from, so the server
            // default is returned.
            if (getServer().length == 0) {
                return DEFAULT_SERVER
            }

            result = "https://" + getServer() + ":4000"
        }

        return result
    }

    /**
     * Uses the same literal key getServiceUrl reads; storing an empty string makes getServiceUrl
     * build the URL from the server again.
     */
    fun setServiceUrl(serviceUri: String) {
        val editor = preferences.edit()
        editor.putString("srv_uri", serviceUri)
        editor.apply()
    }

    /**
     * The general, PTT, SOS and channel hardware-intent flags default to true; the reverse,
     * double-click, media-button and PTT-as-SOS flags default to false.
     */
    fun isHWIntents(): Boolean {
        return preferences.getBoolean(PREF_USE_HW_INTENTS, true)
    }

    fun isHWIntents_PTT(): Boolean {
        return preferences.getBoolean(PREF_USE_HW_INTENTS_PTT, true)
    }

    fun isHWIntents_SOS(): Boolean {
        return preferences.getBoolean(PREF_USE_HW_INTENTS_SOS, true)
    }

    fun isHWIntents_CHANNEL(): Boolean {
        return preferences.getBoolean(PREF_USE_HW_INTENTS_CHANNEL, true)
    }

    fun isHWIntents_CHANNEL_REVERSE(): Boolean {
        return preferences.getBoolean(
            PREF_USE_HW_INTENTS_CHANNEL_REVERSE,
            false
        )
    }

    fun isHWIntents_USE_DOUBLE_CLICK_FOR_EMERGENCY(): Boolean {
        return preferences.getBoolean(
            PREF_USE_DOUBLE_CLICK_FOR_EMERGENCY,
            false
        )
    }

    fun isHWIntents_PTT_MEDIA_BUTTON(): Boolean {
        return preferences.getBoolean(PREF_PTT_MEDIA_BUTTON, false)
    }

    fun isHWIntents_PTT_AS_SOS(): Boolean {
        return preferences.getBoolean(
            PREF_USE_HW_INTENTS_PTT_AS_SOS,
            false
        )
    }

    fun isAudioPttAutoTest(): Boolean {
        return preferences.getBoolean(PREF_AUDIO_PTT_AUTO_TEST, false)
    }

    fun getAudioPttAutoTestDownInterval(): String {
        // The ?: fallback only matters if the key holds a stored null; a missing key already gets
        // the default interval "5".
        return preferences.getString(PREF_AUDIO_PTT_AUTO_TEST_PTT_DOWN_INTERVAL, PREF_AUDIO_PTT_AUTO_TEST_PTT_DEFAULT_INTERVAL) ?: PREF_AUDIO_PTT_AUTO_TEST_PTT_DEFAULT_INTERVAL
    }

    fun getAudioPttAutoTestUpInterval(): String {
        return preferences.getString(PREF_AUDIO_PTT_AUTO_TEST_PTT_UP_INTERVAL, PREF_AUDIO_PTT_AUTO_TEST_PTT_DEFAULT_INTERVAL) ?: PREF_AUDIO_PTT_AUTO_TEST_PTT_DEFAULT_INTERVAL
    }

    fun getAudioPttAutoTestSource(): String {
        return preferences.getString(PREF_AUDIO_PTT_AUTO_TEST_SOURCE, DEFAULT_AUDIO_PTT_AUTO_TEST_SOURCE) ?: DEFAULT_AUDIO_PTT_AUTO_TEST_SOURCE
    }

    fun isHotButtonsEnabled(): Boolean {
        // A device without touch input always gets false here, whatever the stored preference
        // says; the emergency and context flags below are not tied to touch support.
        return preferences.getBoolean(PREF_HOT_BUTTONS, true) && !hasNotTouch
    }

    fun isHotButtonsEmergencyShown(): Boolean {
        return preferences.getBoolean(
            PREF_HOT_BUTTONS_SHOW_EMERGENCY,
            true
        )
    }

    fun isHotButtonsContextEnabled(): Boolean {
        return preferences.getBoolean(PREF_HOT_BUTTONS_SHOW_CONTEXT, true)
    }
}
