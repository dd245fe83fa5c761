/*
 * Builds the ordered list of rows for the feature status screen from the current user's config and
 * the feature manager. The Resources constructor adds one Item per feature or permission, in
 * display order. Most rows come from isFeatureEnabled, and others from user config flags that
 * count as on only when they equal "1". Two rows carry sub-items built from numeric config values.
 * Item holds a title resource id plus either a status code or free text, along with an
 * insertion-ordered map of sub-items that the adapter renders.
 */
package com.norvivex.flex.features.features_status;

import android.content.res.Resources;

import com.norvivex.flex.R;
import com.norvivex.flex.features.SMHelpers;
import com.norvivex.flex.features.channel_list.ChannelListFeature;
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature;
import com.norvivex.flex.features.chat.ChatFeature;
import com.norvivex.flex.features.e2e.E2EFeature;
import com.norvivex.flex.features.emc.EmcFeature;
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFeature;
import com.norvivex.flex.features.guard_tour.GuardTourFeature;
import com.norvivex.flex.features.history_list.HistoryListFeature;
import com.norvivex.flex.features.individual_call.IndividualCallFeature;
import com.norvivex.flex.features.indoor.IndoorFeature;
import com.norvivex.flex.features.multilisten.MultiListenFeature;
import com.norvivex.flex.features.mute.MuteFeature;
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature;
import com.norvivex.flex.features.my_norvivex.MyNorvivexHomeFeature;
import com.norvivex.flex.features.osm.OsmFeature;
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature;
import com.norvivex.flex.features.remote_audio.RemoteAudioFeature;
import com.norvivex.flex.features.remote_picture.RemotePictureFeature;
import com.norvivex.flex.features.remotevideo.RemoteVideoFeature;
import com.norvivex.flex.features.sensor_check.SensorCheckFeature;
import com.norvivex.flex.features.share_location.ShareLocationFeature;
import com.norvivex.flex.features.user_list.UserListFeature;
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature;
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SettingsContainer {
    @NotNull
    public UserManager userManager;
    public FeatureManager featureManager;

    public List<Item> itemList = new ArrayList<>();

    /**
     * Fetches the managers but adds no items, giving the empty container the adapter starts with.
     */
    public SettingsContainer() {
        userManager = ServiceManagers.get(UserManager.class);
        featureManager = ServiceManagers.get(FeatureManager.class);
    }

    public SettingsContainer(Resources res) {
        this();

        // The current user is read before any config lookups, so this constructor expects someone
        // to be logged in.
        final User user = userManager.getCurrentUser();

        // Stays "-" when the value is missing, not numeric, zero or negative. For example, "30"
        // becomes "30" followed by the short-seconds string.
        String strIc = "-";
        try {
            final int iValue = Integer.parseInt(user.getConfig("t_noact_ic"));
            if (iValue > 0) {
                strIc = String.valueOf(iValue) + res.getString(R.string.lwp_settings_units_short_seconds);
            }
        } catch (NumberFormatException ignored) {
        }
        // put returns the same Item, so the sub-item is attached before the row is added.
        itemList.add(new Item(R.string.features_allow_individual_call, featureManager.isFeatureEnabled(IndividualCallFeature.class))
                .put(R.string.features_t_noact_ic, strIc));
        itemList.add(new Item(R.string.features_channels_list, featureManager.isFeatureEnabled(ChannelListFeature.class)));
        itemList.add(new Item(R.string.features_channels_zone, featureManager.isFeatureEnabled(ChannelZonesFeature.class)));
        itemList.add(new Item(R.string.features_users_list, featureManager.isFeatureEnabled(UserListFeature.class)));
        itemList.add(new Item(R.string.features_allow_msg, featureManager.isFeatureEnabled(ChatFeature.class)));
        itemList.add(new Item(R.string.features_allow_map, featureManager.isFeatureEnabled(OsmFeature.class)));

        // Unlike the call timeout above, a value that fails to parse adds no sub-item at all. A
        // value of zero or less still adds one, shown as "-". For example, "15" shows "15" with no
        // unit.
        final Item item = new Item(R.string.features_allow_sl, featureManager.isFeatureEnabled(ShareLocationFeature.class));
        final String conv = user.getConfig("sl_time");
        try {
            final int iValue = Integer.parseInt(conv);
            item.put(R.string.features_sl_time, (iValue > 0) ? ("" + iValue) : "-");
        } catch (Exception ignored) {
        }
        itemList.add(item);


        itemList.add(new Item(R.string.features_allow_guard_tours, featureManager.isFeatureEnabled(GuardTourFeature.class)));

        itemList.add(new Item(R.string.features_allow_lone_worker, SMHelpers.getLwpEnabledFlags()));
        itemList.add(new Item(R.string.features_allow_sensorcheck, featureManager.isFeatureEnabled(SensorCheckFeature.class)));
        itemList.add(new Item(R.string.features_allow_yellowalarm, featureManager.isFeatureEnabled(YellowAlarmFeature.class)));
        // Config flags count as on only for the exact string "1". A missing key falls back to "0",
        // which shows as disabled.
        itemList.add(new Item(R.string.features_allow_em, "1".equals(user.getConfig("allow_em", "0"))));
        itemList.add(new Item(R.string.features_allow_emstop, "1".equals(user.getConfig("naemstop", "0"))));
        itemList.add(new Item(R.string.features_allow_emreceive, "1".equals(user.getConfig("crisis_team_member", "0"))));
        itemList.add(new Item(R.string.features_allow_conn_alarm, "1".equals(user.getConfig("connection_alarm", "0")) ));
        itemList.add(new Item(R.string.features_allow_emjournal, featureManager.isFeatureEnabled(EmergencyJournalFeature.class)));

        itemList.add(new Item(R.string.features_no_ptt_btn, "1".equals(user.getConfig("no_ptt_btn", "0"))));
        itemList.add(new Item(R.string.features_toggle_ptt, user.isTogglePTT()));
        itemList.add(new Item(R.string.features_allow_mute, featureManager.isFeatureEnabled(MuteFeature.class)));
        itemList.add(new Item(R.string.features_allow_multilistening, featureManager.isFeatureEnabled(MultiListenFeature.class)));

        itemList.add(new Item(R.string.features_allow_ptv, featureManager.isFeatureEnabled(TTPtvFeature.class)));
        itemList.add(new Item(R.string.features_allow_videocall, featureManager.isFeatureEnabled(TTVideoCallFeature.class)));
        itemList.add(new Item(R.string.features_allow_videoem, user.isVideoEmergency()));
        itemList.add(new Item(R.string.features_allow_indoor, featureManager.isFeatureEnabled(IndoorFeature.class)));
        itemList.add(new Item(R.string.features_allow_emc, featureManager.isFeatureEnabled(EmcFeature.class)));

        itemList.add(new Item(R.string.features_allow_remotevideo, featureManager.isFeatureEnabled(RemoteVideoFeature.class)));
        itemList.add(new Item(R.string.features_allow_remotepicture, featureManager.isFeatureEnabled(RemotePictureFeature.class)));
        itemList.add(new Item(R.string.features_allow_remoteaudio, featureManager.isFeatureEnabled(RemoteAudioFeature.class)));

        itemList.add(new Item(R.string.features_allow_h, featureManager.isFeatureEnabled(HistoryListFeature.class)));
        itemList.add(new Item(R.string.features_allow_a2ee, featureManager.isFeatureEnabled(E2EFeature.class)));
        itemList.add(new Item(R.string.features_allow_mytassta, featureManager.isFeatureEnabled(MyNorvivexFeature.class)));
        itemList.add(new Item(R.string.features_allow_mytasstahome, featureManager.isFeatureEnabled(MyNorvivexHomeFeature.class)));
        // Last row; list order here is the exact display order.
        itemList.add(new Item(R.string.features_allow_homescreenonchannelselection, "1".equals(user.getConfig("mnscrch" , "0"))));
    }

    public List<Item> getItemList() {
        return itemList;
    }

    /**
     * One status row: a title resource id, either a status code or free text, and optional
     * sub-items keyed by title resource id.
     */
    public static class Item {
        /**
         * The four codes the adapter switches on. Any other status value leaves the value view
         * untouched.
         */
        public static final int DISABLED = -1;
        public static final int NOT_ACTIVE = 0;
        public static final int ENABLED = 1;
        public static final int NOTHING = 2;

        public int status;
        public String text;
        public int title;
        public Map<Integer, String> subitems = new LinkedHashMap<>();

        /**
         * Enabled gives ENABLED. Otherwise isNotActive picks NOT_ACTIVE over DISABLED. The Boolean
         * arguments are unboxed, so passing null throws NullPointerException.
         */
        public Item(int titleId, Boolean isEnabled, Boolean isNotActive) {
            title = titleId;
            status = isEnabled ? ENABLED : DISABLED;
            if (!isEnabled) {
                status = isNotActive ? NOT_ACTIVE : DISABLED;
            }
        }

        /**
         * Passes isNotActive as false, so rows built this way are only ever ENABLED or DISABLED.
         */
        public Item(Integer titleId, boolean value) {
            this(titleId, value, false);
        }

        /**
         * Status stays at its default 0 (NOT_ACTIVE), but the adapter shows this text instead
         * whenever it is non-empty.
         */
        public Item(Integer titleId, String text) {
            title = titleId;
            this.text = text;
        }

        /**
         * English locale keeps digits ASCII; for example, 30 and "s" give "30 s".
         */
        public Item(int titleId, int value, String unit) {
            this(titleId, String.format(Locale.ENGLISH, "%d %s", value, unit));
        }

        /**
         * A repeated title id replaces the value but keeps its first position, since LinkedHashMap
         * keeps insertion order on re-put.
         */
        public Item put(Integer titleId, String text) {
            subitems.put(titleId, text);
            return this;
        }

        public Item put(Integer titleId, int value, String unit) {
            put(titleId, String.format(Locale.ENGLISH, "%d %s", value, unit));
            return this;
        }

        /**
         * Rounds to two decimals; for example, 1.5f and "m" give "1.50 m".
         */
        public Item put(Integer titleId, float value, String unit) {
            put(titleId, String.format(Locale.ENGLISH, "%.2f %s", value, unit));
            return this;
        }
    }
}
