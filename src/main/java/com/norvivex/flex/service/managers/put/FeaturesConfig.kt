/*
 * Builds, when constructed, a table that maps each feature class to the FeatureCondition it needs,
 * keyed by the class object. The init block fills the map through add, which calls put, so each
 * feature has one entry and a repeated key would replace the earlier condition. Features added
 * with no condition get the default: minSdk 0, empty server and user value arrays, and
 * meetAllConditions false. LicenseCheckFeature is only added when HashUtils.useHash() returns true
 * at construction time.
 */
package com.norvivex.flex.service.managers.put

import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.call_request.CallRequestFeature
import com.norvivex.flex.features.channel_list.ChannelListFeature
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature
import com.norvivex.flex.features.chat.ChatFeature
import com.norvivex.flex.features.device_details.DeviceDetailsFeature
import com.norvivex.flex.features.e2e.E2EFeature
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFeature
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.features.features_status.ScreenStatusFeature
import com.norvivex.flex.features.guard_tour.GuardTourFeature
import com.norvivex.flex.features.history_list.HistoryListFeature
import com.norvivex.flex.features.hot_buttons.HotButtonsFeature
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.license_check.LicenseCheckFeature
import com.norvivex.flex.features.logout.LogoutFeature
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature
import com.norvivex.flex.features.menu_drawer.AboutFeature
import com.norvivex.flex.features.menu_drawer.SettingsFeature
import com.norvivex.flex.features.multilisten.MultiListenFeature
import com.norvivex.flex.features.mute.MuteFeature
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.features.my_norvivex.MyNorvivexHomeFeature
import com.norvivex.flex.features.osm.OsmFeature
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.remote_audio.RemoteAudioFeature
import com.norvivex.flex.features.remote_picture.RemotePictureFeature
import com.norvivex.flex.features.remotevideo.RemoteVideoFeature
import com.norvivex.flex.features.reset_password.ResetPasswordFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.features.trafic_usage.TraficRecordFeature
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.usbcamera.UsbCameraFeature
import com.norvivex.flex.features.user_book.UserBookFeature
import com.norvivex.flex.features.user_list.UserListFeature
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature
import com.norvivex.flex.utils.HashUtils

/**
 * Extends HashMap directly, so every map operation, including any later put or remove on an
 * instance, acts on these same entries.
 */
class FeaturesConfig : HashMap<Class<out IFeature>, FeatureCondition>() {

    init {
        // This is the first of six features added with the default condition before the first
        // entry that has requirements.
        add(UserActionJournalFeature::class.java)

        add(SettingsFeature::class.java)
        add(AboutFeature::class.java)
        add(ResetPasswordFeature::class.java)
        add(LogoutFeature::class.java)

        add(UserBookFeature::class.java)

        // for USB cameras minSdk is Build.VERSION_CODES.KITKAT
        add(UsbCameraFeature::class.java, FeatureCondition(
                19,
                arrayOf(),
                arrayOf("ptv", "v_call")
        ))

        // FdxCallFeature and IndividualCallFeature carry identical conditions: server value
        // "allow_individual_calls" and user value "allow_individual_call", which differ only by
        // the trailing s.
        add(FdxCallFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_individual_calls"),
                arrayOf("allow_individual_call")
        ))
        add(IndividualCallFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_individual_calls"),
                arrayOf("allow_individual_call")
        ))

        // TTPtvFeature and TTVideoCallFeature each need minSdk 19 and one user value, and these
        // are the same two values UsbCameraFeature lists together.
        add(TTPtvFeature::class.java, FeatureCondition(
                19,
                arrayOf(),
                arrayOf("ptv")
        ))
        add(TTVideoCallFeature::class.java, FeatureCondition(
                19,
                arrayOf(),
                arrayOf("v_call")
        ))

        // Single-string form, equal to minSdk 0, no server values, userValues ["afeatstat"] and
        // meetAllConditions false.
        add(ScreenStatusFeature::class.java, FeatureCondition(
                "afeatstat"
        ))

        // Vararg form with two strings, so userValues holds "crisis_team_member" and then
        // "allow_em", in that order.
        add(EmergencyCallFeature::class.java, FeatureCondition(
                "crisis_team_member",
                "allow_em"
        ))
        add(MuteFeature::class.java, FeatureCondition(
                "allow_mute"
        ))

        // Both remote capture features list the server value "ambience_listening", and
        // RemoteAudioFeature also repeats that string among its user values.
        add(RemotePictureFeature::class.java, FeatureCondition(
                0,
                arrayOf("ambience_listening"),
                arrayOf("picture_master", "picture_provider")
        ))
        add(RemoteAudioFeature::class.java, FeatureCondition(
                0,
                arrayOf("ambience_listening"),
                arrayOf("ambience_listener", "ambience_listening")
        ))
        add(ShareLocationFeature::class.java, FeatureCondition(
                "allow_sl"
        ))

        // needs ALZM server value
        add(ChannelZonesFeature::class.java, FeatureCondition(
                0,
                arrayOf("alzm"),
                arrayOf()
        ))
        // ChannelListFeature and UserListFeature also use the single-string form, each needing
        // just one user value.
        add(ChannelListFeature::class.java, FeatureCondition(
                "allow_ch"
        ))
        add(UserListFeature::class.java, FeatureCondition(
                "allow_u"
        ))
        // Pairs the server value "allow_history_replay" with a different user value, "allow_h".
        add(HistoryListFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_history_replay"),
                arrayOf("allow_h")
        ))
        add(ChatFeature::class.java, FeatureCondition(
                "allow_msg"
        ))
        // The same string "allow_map" appears as both the server value and the user value.
        add(OsmFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_map"),
                arrayOf("allow_map")
        ))
        // IndoorFeature is the only entry that sets minSdk 19 and also lists a server value.
        add(IndoorFeature::class.java, FeatureCondition(
                19,
                arrayOf("il_active"),
                arrayOf("allow_ih")
        ))
        // The "allow_cad" values here reappear in GuardTourFeature's condition below.
        add(EmcFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_cad"),
                arrayOf("allow_cad")
        ))
        add(DeviceDetailsFeature::class.java, FeatureCondition(
                "a_device_details"
        ))
        add(TraficRecordFeature::class.java, FeatureCondition(
                "allow_tr"
        ))
        // The server value "allow_e2e" and the user value "ae2e" are different strings.
        add(E2EFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_e2e"),
                arrayOf("ae2e")
        ))
        add(RemoteVideoFeature::class.java, FeatureCondition(
                "allow_rv"
        ))
        add(EmergencyJournalFeature::class.java, FeatureCondition(
                "allow_lwpl"
        ))
        // This is the only entry that sets meetAllConditions to true, and its user values add
        // "allow_guard_tours" to the "allow_cad" that EmcFeature uses.
        add(GuardTourFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_cad"),
                arrayOf("allow_cad", "allow_guard_tours"),
                true
        ))
        add(MultiListenFeature::class.java, FeatureCondition(
                "a_mtlstn"
        ))



        // LoneWorkerFeature takes the default condition, while SensorCheckFeature and
        // YellowAlarmFeature below share server value "allow_lwp" and user value
        // "allow_lone_worker".
        add(LoneWorkerFeature::class.java)
        add(SensorCheckFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_lwp"),
                arrayOf("allow_lone_worker")
        ))
        add(YellowAlarmFeature::class.java, FeatureCondition(
                0,
                arrayOf("allow_lwp"),
                arrayOf("allow_lone_worker")
        ))

        // Both MyNorvivex entries list only one user value each, with no server values and minSdk
        // 0.
        add(MyNorvivexFeature::class.java, FeatureCondition(
                0,
                arrayOf(),
                arrayOf("shtvw")
        ))
        add(MyNorvivexHomeFeature::class.java, FeatureCondition(
                0,
                arrayOf(),
                arrayOf("repptt")
        ))
        // Shares the user value "shtvw" with MyNorvivexFeature, but also lists the server value
        // "ecq".
        add(CallRequestFeature::class.java, FeatureCondition(
                0,
                arrayOf("ecq"),
                arrayOf("shtvw")
        ))

        // Always Last

        add(HotButtonsFeature::class.java)
        // LicenseCheckFeature gets an entry only when HashUtils.useHash() is true during
        // construction, and otherwise the map has no key for it.
        if (HashUtils.useHash()) {
            add(LicenseCheckFeature::class.java)
        }
    }

    /**
     * Adds or replaces the condition for key and returns put's result: the condition previously
     * stored for that key, or null if there was none. Omitting value stores a new default
     * FeatureCondition, so entries never share one condition instance.
     */
    fun add(key: Class<out IFeature>, value: FeatureCondition = FeatureCondition()): FeatureCondition? {
        return put(key, value)
    }
}
