/*
 * Builds the app's settings screen from an XML resource, wires change listeners, and shows,
 * enables or removes entries depending on connection state, intent extras, user config, enabled
 * features, device capabilities and stored modes. onCreate looks up each preference, fills the
 * dynamic lists (orientations, bonded Bluetooth devices, channel names, video summaries) and
 * enables login and server fields only while logged out or disconnected. onStart refreshes
 * summaries through getSettingValues. onResume registers a close broadcast, a user-config
 * subscription and a SharedPreferences listener, then hides groups for logout-lock, direct and PTT
 * modes, and onPause undoes each registration. onPreferenceChange validates edits and updates
 * summaries, returning false to reject a value, while onSharedPreferenceChanged reacts to values
 * already saved.
 */
package com.norvivex.flex.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norvivex.flex.BuildConfig;
import com.norvivex.flex.Globals;
import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.Settings.VideoType;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.indoor.IndoorFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.hardware.common.CommonHardwareKeys;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.managers.tts.TtsManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.Utils;
import com.norvivex.flex.utils.logcat.LogcatSender;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kotlin.Triple;

/**
 * The activity is its own change listener for most entries, and onPreferenceChange tells them
 * apart by comparing identity against the fields below.
 */
public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = PreferenceActivity.class.getSimpleName();
	/**
	 * Boolean intent extra read in onCreate; when true the local tile source entry is disabled.
	 */
	public static final String CALLED_CONNECTED = "called_connected";
	/**
	 * Boolean intent extra read in onCreate; when true, onResume removes the login and server
	 * entries through applyLogoutLockModeVisibility.
	 */
	public static final String LOGOUT_LOCK = "logout_lock";
	/**
	 * Keys shared by the XML layout and the lookups in onCreate and getSettingValues.
	 */
	public static final String PREF_SERVER = "server";
	public static final String PREF_PORT = "port";
	public static final String PREF_USER = "username";
	// Audio preferences
	public PreferenceScreen mAudioPttAutoTest;
	public EditTextPreference mAudioPttAutoTestDown;
	public EditTextPreference mAudioPttAutoTestUp;
	// Server, Port and Group preferences
	public EditTextPreference mLockscreenLocalGroup;
	public EditTextPreference mLockscreenPass;
	public CheckBoxPreference mLockscreenPassAllow;
	public EditTextPreference mLockscreenServer;
	public EditTextPreference mLockscreenPort;
	public EditTextPreference mLockscreenUser;
	public EditTextPreference mFTPort;
	public Preference mPrefAutoLogin;
	public Preference mTraffic;
	public Preference mTtsSettings;
	public PreferenceScreen mHWIntentsScreen;
	public CheckBoxPreference mUseHWIntents;
	public CheckBoxPreference mUseHWIntentsChannel;
	public CheckBoxPreference mUseHWIntentsChannelReverse;
	public CheckBoxPreference mUseHotButtons;
	public CheckBoxPreference mIndoorDeepMap;
	public Preference mIndoorDeepMapDemo;
	public PreferenceScreen mUseHotButtonsScreen;
	public ListPreference mOrientation;
	public ListPreference mAudioScheme;
	public ListPreference mVolumeLevel;
	public ListPreference mBTDevices;
	public ListPreference mEmcVersion;
	public ListPreference mTlsVersion;
	public ListPreference mFontSize;
	public CheckBoxPreference mPttStartTone;
	public CheckBoxPreference mTtsSupport;
	public CheckBoxPreference mBusyTone;
	public ListPreference mPtt2Action;
	public ListPreference mPtt2Group;
	public Preference mPttMediaButton;
	public ListPreference mBtIndoorVersion;
	/**
	 * Finishes the activity on the "flex.close.settings" broadcast; it is registered only between
	 * onResume and onPause.
	 */
	public BroadcastReceiver receiver;
	public IntentFilter filter;
	/**
	 * Copied from the CALLED_CONNECTED extra and left false when the extra is absent.
	 */
	public boolean bCalledConnected = false;
	public SharedPreferences preferences;
	/**
	 * Copied from the LOGOUT_LOCK extra; checked on every onResume.
	 */
	public boolean blockedSettings = false;
	/**
	 * True only when a ConnectionManager exists and reports Logout or Dissconnected. With no
	 * manager it stays false, so every field gated by it stays disabled.
	 */
	public boolean disconnectedState = false;
	/**
	 * Subscription created in onResume and disposed in onPause.
	 */
	public Disposable ps;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		ServerConfigManager scm = ServiceManagers.get(ServerConfigManager.class);
		User user = ServiceManagers.get(UserManager.class).getCurrentUser();
		FeatureManager fm = ServiceManagers.get(FeatureManager.class);

		// The stored orientation is the string form of an ActivityInfo constant, the same form
		// setOrientationSelector writes as entry values, so parseInt gets a number here. With
		// nothing stored, the unspecified orientation is used.
		String orientation = settings.getString("select_orientation", String.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		setRequestedOrientation(Integer.parseInt(orientation));
		// Window features must be requested before super.onCreate builds the content view, so this
		// call and the orientation request both come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		receiver = new BroadcastReceiver() {

			@SuppressLint("InlinedApi")
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		Bundle bundle = getIntent().getExtras();
		// getExtras is non-null whenever hasExtra is true, so bundle can be used without a null
		// check inside both branches.
		if (getIntent().hasExtra(CALLED_CONNECTED))
			bCalledConnected = bundle.getBoolean(CALLED_CONNECTED);

		if (getIntent().hasExtra(LOGOUT_LOCK))
			blockedSettings = bundle.getBoolean(LOGOUT_LOCK);

		Settings prefs = new Settings(this);
		prefs.getPrefLockConnectionSettings();

		// Every findPreference below depends on this inflation. The casts assume each key exists
		// in the XML with that type; a missing key yields null and the next setEnabled call
		// throws.
		addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen preferenceScreen = getPreferenceScreen();

		if (cm != null) {
			// Any state other than Logout or Dissconnected counts as connected and leaves the
			// login fields read-only.
			if (cm.getConnectionState().getState() == IConnectionState.State.Logout ||
				 cm.getConnectionState().getState() == IConnectionState.State.Dissconnected)
			{
				// Disconnected state
				disconnectedState = true;
			}
		}

		mLockscreenUser = (EditTextPreference) preferenceScreen.findPreference(PREF_USER);
		mLockscreenUser.setEnabled(disconnectedState);
		mLockscreenUser.setOnPreferenceChangeListener(this);

		mLockscreenPass = (EditTextPreference) preferenceScreen.findPreference("userphrase");
		mLockscreenPass.setEnabled(disconnectedState);
		mLockscreenPass.setOnPreferenceChangeListener(this);

		mLockscreenPassAllow = (CheckBoxPreference) preferenceScreen.findPreference("userphrase_save");
		mLockscreenPassAllow.setEnabled(disconnectedState);
		mLockscreenPassAllow.setOnPreferenceChangeListener(this);

		mLockscreenServer = (EditTextPreference) preferenceScreen.findPreference(PREF_SERVER);
		mLockscreenServer.setEnabled(disconnectedState);
		mLockscreenServer.setOnPreferenceChangeListener(this);

		mLockscreenPort = (EditTextPreference) preferenceScreen.findPreference(PREF_PORT);
		mLockscreenPort.setEnabled(disconnectedState);
		mLockscreenPort.setOnPreferenceChangeListener(this);

		// Looked up and wired here, but it is removed from the "user" group later in onCreate.
		// Only applyDirectModeVisibility adds it back.
		mLockscreenLocalGroup = (EditTextPreference) preferenceScreen.findPreference(PREF_LOCAL_GROUP);
		mLockscreenLocalGroup.setEnabled(disconnectedState);
		mLockscreenLocalGroup.setOnPreferenceChangeListener(this);

		// Auto login checkbox
		mPrefAutoLogin = (Preference) preferenceScreen.findPreference("autologin");

		// BT device selection is only enabled from API 15
		int version = Integer.parseInt(Build.VERSION.SDK);
		// Build.VERSION.SDK is a string, so it is parsed into the API level number used by both
		// checks below.
		mBTDevices = (ListPreference) preferenceScreen.findPreference("bt_device_uuid");

		// On API 15 and up the list is replaced with bonded devices. Below that it stays disabled
		// and keeps the XML entries.
		if (version >= 15) {
			mBTDevices.setOnPreferenceChangeListener(this);
			mBTDevices.setEnabled(true);
			setBtDevicesList();
		} else {
			mBTDevices.setEnabled(false);
		}

		CheckBoxPreference mScreenAppLock = (CheckBoxPreference) preferenceScreen.findPreference("screen_app_lock");

		// Below API 21 the screen app lock option is greyed out, and its summary explains why.
		if (version < 21) {
			mScreenAppLock.setEnabled(false);
			mScreenAppLock.setSummary(R.string.screen_app_lock_disabled);
		}

		mOrientation = (ListPreference) preferenceScreen.findPreference("select_orientation");
		mOrientation.setOnPreferenceChangeListener(this);
		mOrientation.setEnabled(disconnectedState);
		// Replaces the XML entries with exactly three orientations; a new choice applies when
		// onCreate next runs.
		setOrientationSelector();

		mAudioScheme = (ListPreference) preferenceScreen.findPreference("sound_scheme");
		mAudioScheme.setEnabled(true);
		mAudioScheme.setOnPreferenceChangeListener(this);

		String custSoundSchemePref = BuildConfig.FLAVOR.toLowerCase() == "tasstalocal" ? "neo" : "norvivex";
		mAudioScheme.setDefaultValue(custSoundSchemePref);

		mVolumeLevel = (ListPreference) preferenceScreen.findPreference("volume_level");
		mVolumeLevel.setEnabled(true);
		mVolumeLevel.setOnPreferenceChangeListener(this);

		mPtt2Action = (ListPreference) preferenceScreen.findPreference("ptt2_option");
		mPtt2Action.setEnabled(true);
		mPtt2Action.setOnPreferenceChangeListener(this);

		mPtt2Group = (ListPreference) preferenceScreen.findPreference("ptt2_group");
		mPtt2Group.setEnabled(true);
		mPtt2Group.setOnPreferenceChangeListener(this);

		mFontSize = (ListPreference) preferenceScreen.findPreference("font_size");
		mFontSize.setEnabled(true);
		mFontSize.setOnPreferenceChangeListener(this);
		mFontSize.setDefaultValue(getResources().getString(R.string.font_size_normal_value));
		mFontSize.setEntries(getResources().getStringArray(R.array.font_size_entries));
		mFontSize.setEntryValues(getResources().getStringArray(R.array.font_size_values));

		// Channel names serve as both labels and values, so the stored ptt2_group value is a
		// channel name. If fetching the channels fails, the XML entries stay and only a stack
		// trace is printed.
		try {
			ChannelManager channelManager =  ServiceManagers.get(ChannelManager.class);
			List<Channel> channels = channelManager.getChannels();
			List<String> values = new LinkedList<>();

			for (Channel channel : channels) {
				values.add(channel.getName());
			}

			// Sizing the target array to the list size lets toArray fill it in place.
			String[] arr = values.toArray(new String[values.size()]);

			mPtt2Group.setEntries(arr);
			mPtt2Group.setEntryValues(arr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mPttStartTone = (CheckBoxPreference) preferenceScreen.findPreference("ptt_start_tone");
		mPttStartTone.setEnabled(true);
		mPttStartTone.setOnPreferenceChangeListener(this);

		mTtsSupport = (CheckBoxPreference) preferenceScreen.findPreference("tts_support");
		mTtsSupport.setOnPreferenceChangeListener(this);
		mTtsSupport.setEnabled(true);

		mBusyTone = (CheckBoxPreference) preferenceScreen.findPreference("endless_busy_tone");
		mBusyTone.setOnPreferenceChangeListener(this);

		mTtsSettings = (Preference) preferenceScreen.findPreference("android_tts_settings");

		// Status 1 means TTS is not supported
		if (ServiceManagers.get(TtsManager.class).getStatus() == 1) {
			mTtsSettings.setSummary(R.string.android_tts_summary_negative);
			mTtsSupport.setEnabled(false);
			mTtsSupport.setDefaultValue(false);
		} else {
			mTtsSettings.setSummary(R.string.android_tts_summary_posotive);
		}

		// Opens the system text-to-speech settings in a new task. Returning false leaves any
		// default click handling to run.
		mTtsSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);
				return false;
			}
		});

		mFTPort = (EditTextPreference) preferenceScreen.findPreference("ft_port_b");
		mFTPort.setOnPreferenceChangeListener(this);

		// Traffic
		mTraffic = (Preference) preferenceScreen.findPreference("traffic");

		// The traffic entry stays only when a current user exists and its allow_tr config is true.
		// Otherwise it is removed from the "net" category, but mTraffic still holds it and
		// onResume still sets its summary.
		if (user == null || !user.getBooleanConfig("allow_tr")) {
			PreferenceCategory preferenceCategory = (PreferenceCategory)preferenceScreen.findPreference("net");
			if (preferenceCategory != null) {
				Preference preference = preferenceCategory.findPreference("traffic");
				if (preference != null)
					preferenceCategory.removePreference(preference);
			}
		} else {
			mTraffic.setOnPreferenceClickListener(new OnPreferenceClickListener(){

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplicationContext(), TrafficDetailsActivity.class);
					startActivity(intent);
					return false;
				}
			});
		}

		mIndoorDeepMap = (CheckBoxPreference) preferenceScreen.findPreference("use_indoor_deepmap");
		mIndoorDeepMapDemo = (Preference) preferenceScreen.findPreference("use_indoor_deepmap_demo");

		mIndoorDeepMap.setEnabled(disconnectedState);
		// Keeps the demo entry's enabled state in step with the checkbox as it changes, still
		// requiring the disconnected state.
		mIndoorDeepMap.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mIndoorDeepMapDemo.setEnabled(disconnectedState && (Boolean)newValue);
				return true;
			}
		});

		mIndoorDeepMapDemo.setEnabled(disconnectedState && mIndoorDeepMap.isChecked());

		// The indoor category is removed only while connected and when the indoor feature is off.
		// While disconnected it stays so it can be set before login.
		if (!disconnectedState) {
			if (!fm.isFeatureEnabled(IndoorFeature.class)) {
				PreferenceScreen peScreen = getPreferenceScreen();
				Preference ind = (Preference)preferenceScreen.findPreference("indoor");
				if (ind != null)
					peScreen.removePreference(ind);
			}
		}

		// Media button
		mPttMediaButton = (Preference)preferenceScreen.findPreference("ptt_media_button");
		mPttMediaButton.setOnPreferenceChangeListener(this);

		preferenceScreen = getPreferenceScreen();
		// The local group entry starts hidden; direct mode re-adds it in onResume.
		PreferenceGroup group = (PreferenceGroup)findPreference("user");
		group.removePreference(mLockscreenLocalGroup);

		mEmcVersion = (ListPreference) preferenceScreen.findPreference("prefs_select_emc_version");
		mEmcVersion.setEnabled(disconnectedState);
		// The summary shows the raw stored value. The listener copies each new value into the
		// summary and returns true so it is saved.
		mEmcVersion.setSummary(mEmcVersion.getValue());
		mEmcVersion.setDefaultValue(getString(R.string.emc_new));
		mEmcVersion.setOnPreferenceChangeListener((preference, newValue) -> {
			preference.setSummary(newValue.toString());
			return true;
		});

		mTlsVersion = (ListPreference) preferenceScreen.findPreference("prefs_select_tls_version");
		mTlsVersion.setEnabled(disconnectedState);
		mTlsVersion.setSummary(mTlsVersion.getValue());
		mTlsVersion.setDefaultValue(getString(R.string.tls_new));
		mTlsVersion.setOnPreferenceChangeListener((preference, newValue) -> {
			preference.setSummary(newValue.toString());
			return true;
		});

		mBtIndoorVersion = (ListPreference) preferenceScreen.findPreference("prefs_select_bt_mode_indoor");
		if (mBtIndoorVersion != null) {
			mBtIndoorVersion.setEnabled(disconnectedState);
			mBtIndoorVersion.setSummary(mBtIndoorVersion.getValue());
			mBtIndoorVersion.setDefaultValue(getString(R.string.bt_classic_beacons));
			mBtIndoorVersion.setOnPreferenceChangeListener((preference, newValue) -> {
				preference.setSummary(newValue.toString());
				return true;
			});
		}

		// Runs once per video type so every profile's summaries and enabled state are correct when
		// the screen opens.
		VideoType[] types = VideoType.values();

		for( VideoType type : types)
			onUpdateVideoValues( type );

		// HW Intents
		mUseHWIntents = (CheckBoxPreference)preferenceScreen.findPreference("use_hw_intents");
		mHWIntentsScreen = (PreferenceScreen)preferenceScreen.findPreference("use_hw_intents_screen");

		// The hardware-intents sub-screen follows the checkbox live; its initial state comes from
		// the stored Settings flag.
		mUseHWIntents.setOnPreferenceChangeListener((preference, newValue) -> {
			mHWIntentsScreen.setEnabled((Boolean)newValue);
			return true;
		});

		mHWIntentsScreen.setEnabled(prefs.isHWIntents());

		mUseHWIntentsChannel = (CheckBoxPreference)preferenceScreen.findPreference("use_hw_intents_channel");
		mUseHWIntentsChannelReverse = (CheckBoxPreference)preferenceScreen.findPreference("use_hw_intents_channel_reverse");

		// The reverse-channel option is usable only while channel switching by hardware intent is
		// checked.
		mUseHWIntentsChannel.setOnPreferenceChangeListener((preference, newValue) -> {
			mUseHWIntentsChannelReverse.setEnabled((Boolean)newValue);
			return true;
		});

		mUseHWIntentsChannelReverse.setEnabled(prefs.isHWIntents_CHANNEL());

		// PTT Audio auto test
		mAudioPttAutoTest = (PreferenceScreen)preferenceScreen.findPreference("audio_ptt_auto_test_screen");
		// The PTT audio auto-test screen is always removed from the audio category.
		PreferenceCategory audio = (PreferenceCategory)preferenceScreen.findPreference("audio");
		audio.removePreference(mAudioPttAutoTest);

		mUseHotButtons = (CheckBoxPreference)preferenceScreen.findPreference("hot_buttons");
		mUseHotButtonsScreen = (PreferenceScreen)preferenceScreen.findPreference("use_hot_buttons_screen");

		// Hot buttons are offered only on touch devices. Devices without touch lose both the
		// checkbox and its sub-screen.
		if (!Utils.hasNoTouch(getApplicationContext())) {
			mUseHotButtons.setEnabled(disconnectedState);
			mUseHotButtons.setOnPreferenceChangeListener(this);
			mUseHotButtonsScreen.setEnabled(prefs.isHotButtonsEnabled());

			if (!disconnectedState) {
				// When connected and emergency calling is not enabled, the emergency hot button
				// option is removed from the sub-screen.
				if (!fm.isFeatureEnabled(EmergencyCallFeature.class))
				{
					CheckBoxPreference hotButtonsEnableEmergency = (CheckBoxPreference) mUseHotButtonsScreen.findPreference("hot_buttons_show_emergency");
					mUseHotButtonsScreen.removePreference(hotButtonsEnableEmergency);
				}

			}
		} else {
			PreferenceCategory prefCategory = (PreferenceCategory)preferenceScreen.findPreference("user");
			prefCategory.removePreference(mUseHotButtons);
			prefCategory.removePreference(mUseHotButtonsScreen);
		}

		// Map
		Preference pref = preferenceScreen.findPreference("use_local_tile_source");
		pref.setEnabled(!bCalledConnected); // Disable always if connected

		// Shows or hides the password and auto-login entries to match the stored save-password
		// flag.
		applyAllowPassword(prefs.isSavePassword());
	}

	/**
	 * Hands the builder's text to LogcatSender for sending by email and always returns false.
	 */
	private boolean sendLog(final StringBuilder isb, Preference pref) {

        LogcatSender logcatSender = new LogcatSender(this);
        logcatSender.sendLogByEmail("admin@example.com", "", isb.toString());

		return false;
	}

	/**
	 * Maps a video type to its four preference keys, then refreshes summaries and enables the
	 * quality lists only for the custom profile.
	 */
	private void onUpdateVideoValues( Settings.VideoType type ) {

		final String keyNameProfile;
		final String keyNameCustomResolution;
		final String keyNameCustomFramerate;
		final String keyNameCustomBitrate;

		switch ( type )
		{
			case VIDEO_CALL:
				keyNameProfile          = "video_profile_video_call";
				keyNameCustomResolution = "video_custom_resolution_video_call";
				keyNameCustomFramerate  = "video_custom_framerate_video_call";
				keyNameCustomBitrate    = "video_custom_bitrate_video_call";
				break;
			case VIDEO_EM:
				keyNameProfile          = "video_profile_video_em";
				keyNameCustomResolution = "video_custom_resolution_video_em";
				keyNameCustomFramerate  = "video_custom_framerate_video_em";
				keyNameCustomBitrate    = "video_custom_bitrate_video_em";
				break;
			// VIDEO_PTV and any other type fall through to the PTV keys.
			default:
				keyNameProfile          = "video_profile_ptv";
				keyNameCustomResolution = "video_custom_resolution_ptv";
				keyNameCustomFramerate  = "video_custom_framerate_ptv";
				keyNameCustomBitrate    = "video_custom_bitrate_ptv";
				break;
		}

		PreferenceScreen screen = getPreferenceScreen();
		ListPreference profile = (ListPreference)screen.findPreference(keyNameProfile);
		ListPreference listResolution = (ListPreference)screen.findPreference(keyNameCustomResolution);
		ListPreference listFramerate = (ListPreference)screen.findPreference(keyNameCustomFramerate);
		ListPreference listBitrate = (ListPreference)screen.findPreference(keyNameCustomBitrate);

		// All four lists must exist; if any key is missing from the layout, this type is left
		// untouched.
		if ( profile != null && listResolution != null && listBitrate != null && listFramerate != null ) {

			Settings settings = new Settings(this);
			String summary = "320x240";
			// The stored resolution code picks the summary. For example, 1280 shows "1280x720",
			// 720 shows "720x480", and any other value, such as 640, keeps "320x240".
			int res = settings.videoResolution( type );

			switch ( res ) {
				case 1280:
					summary = "1280x720";
					break;
				case 720:
					summary = "720x480";
					break;
			}

			listResolution.setSummary(summary);
			listFramerate.setSummary(""  + settings.videoFramerate( type ));
			listBitrate.setSummary(settings.videoBitrate( type ) + " kbps");

			// A profile named "custom" unlocks the three quality lists; presets show their values
			// but keep the lists read-only.
			boolean isCustomProfile = settings.videoProfile( type ).equals( "custom" );

			// If profile is not custom, disable quality list preferences.
			listResolution.setEnabled(isCustomProfile);
			listFramerate.setEnabled(isCustomProfile);
			listBitrate.setEnabled(isCustomProfile);
		}
	}

	/**
	 * Fills the Bluetooth list with bonded devices, labelled by name and radio type, stored by
	 * hardware address, plus one trailing prompt entry whose value is empty.
	 */
	private void setBtDevicesList() {

		 BluetoothAdapter adapter = null;
	     adapter = BluetoothAdapter.getDefaultAdapter();

		 // With no Bluetooth adapter, or no bonded devices below, the list still gets the single
		 // prompt entry.
		 if (adapter == null) {
			 setBtDevicesEmptyList();
			 return;
		 }

		 Set<BluetoothDevice> devices = adapter.getBondedDevices();

		 if (devices.size() == 0) {
			 setBtDevicesEmptyList();
			 return;
		 }

		 int size = 0;
		 // One slot longer than the device count to hold the prompt. With two bonded devices, for
		 // example, the arrays have length 3: indices 0 and 1 hold devices and index 2 holds the
		 // prompt.
		 String[] textId = new String[devices.size()+1];
		 String[] valueId = new String[devices.size()+1];

		 for (BluetoothDevice device : devices) {

			 String type = getBTType(device.getType());
			 String text = device.getName() + " type: " + type;

			 textId[size] = text;
			 valueId[size] = device.getAddress();
			 size++;
		 }

		int mod = 0;
		// mod is 0, so the prompt always lands in the last slot, right after the devices.
		textId[textId.length - 1 - mod] = this.getString(R.string.settings_bt_device_choice);
		valueId[valueId.length - 1 - mod] = "";

		 mBTDevices.setEntries(textId);
		 mBTDevices.setEntryValues(valueId);
	}

	/**
	 * Sets a one-entry list holding only the prompt with an empty value, so the list never has
	 * zero entries.
	 */
	private void setBtDevicesEmptyList() {

		int mod = 0;
		String[] textId = new String[1+mod];
		String[] valueId = new String[1+mod];

		textId[textId.length - 1 - mod] = this.getString(R.string.settings_bt_device_choice);
		valueId[valueId.length - 1 - mod] = "";

		 mBTDevices.setEntries(textId);
		 mBTDevices.setEntryValues(valueId);
	}

	/**
	 * Labels come from string resources. Values are the numeric ActivityInfo orientation constants
	 * as strings, the format onCreate parses.
	 */
	private void setOrientationSelector() {
		String textId[] = new String[3];
		String valueId[] = new String[3];

		textId[0] = this.getString(R.string.screen_orientation_port);
		valueId[0] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		textId[1] = this.getString(R.string.screen_orientation_land);
		valueId[1] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		textId[2] = this.getString(R.string.screen_orientation_sens);
		valueId[2] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		mOrientation.setEntries(textId);
		mOrientation.setEntryValues(valueId);
	}

	/**
	 * Summaries are refreshed on every start. A missing entry surfaces as a NullPointerException,
	 * which is logged here rather than crashing the screen.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		try {
			getSettingValues();
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "onStart: Exception"+ e);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh filter is built on each resume. registerReceiver here and unregisterReceiver in
		// onPause must stay paired, because unregistering a receiver that is not registered
		// throws.
		filter = new IntentFilter();
		filter.addAction("flex.close.settings");
		registerReceiver(receiver, filter);

		try {

			// Listens for updates to the logout-with-phrase user config. A third element of "1"
			// hides the login and server entries, "0" restores them, and any other value is
			// ignored.
			ps = ServiceManagers.get(UserManager.class).getUserConfigUpdateSubject(Globals.INSTANCE.getU_ALLOW_LOGOUT_WITH_PHRASE()).subscribe(new Consumer<Triple<Integer, String, String>>() {
				@Override
				public void accept(Triple<Integer, String, String> stringStringStringTriple) throws Exception {
					if (stringStringStringTriple.getThird().equals("1")) {
						applyLogoutLockModeVisibility(true);
					}
					if (stringStringStringTriple.getThird().equals("0")) {
						applyLogoutLockModeVisibility(false);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registered only while visible, so onSharedPreferenceChanged never runs after onPause.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);

		// Update traffic size
		long l = ServiceManagers.getTrafficRecorder().getTotalUsed();
		mTraffic.setSummary(ServiceManagers.getTrafficRecorder().lengthToString(l));

		boolean directMode = true;
		// The initial true is always overwritten; direct mode comes from the stored "local" flag,
		// which defaults to false.
		directMode = preferences.getBoolean("local", false);

		PreferenceScreen prefScreen = getPreferenceScreen();
		PreferenceGroup group = (PreferenceGroup)findPreference("user");
		Preference localItem = (Preference)prefScreen.findPreference("local");

		// The "local" checkbox itself is always removed from the user group, so direct mode cannot
		// be toggled from this screen.
		if (localItem != null)
			group.removePreference(localItem);

		if (blockedSettings)
			try {
				applyLogoutLockModeVisibility(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		// In direct mode, server-oriented entries are replaced by the local group, whose summary
		// shows the stored group or a placeholder when it is empty.
		if (directMode)
		{
			try {
				applyDirectModeVisibility();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Settings settings = new Settings(this);
			String groupid = settings.getLocalGroup();

			if (mLockscreenLocalGroup != null)
				if (groupid.length() > 0)
					mLockscreenLocalGroup.setSummary(groupid);
				else
					mLockscreenLocalGroup.setSummary(getString(R.string.settings_summary_group));
		}

		// PTT mode removals run last, after the logout-lock and direct-mode changes.
		applyPTTModeVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Reverses each onResume registration. ps is created in onResume, so it exists here
		// whenever subscribing succeeded.
		unregisterReceiver(receiver);
		filter = null;
		ps.dispose();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes enabled state and summaries from stored Settings and always returns true.
	 */
	public boolean getSettingValues() {

		Settings prefs = new Settings(this);

		// Server, port and group are editable only while disconnected, the same rule onCreate
		// applies.
		Preference serverPreference = getPreferenceManager().findPreference("server");
		if (serverPreference != null)
			serverPreference.setEnabled(disconnectedState);

		Preference portPreference = getPreferenceManager().findPreference("port");
		if (portPreference != null)
			portPreference.setEnabled(disconnectedState);

		Preference groupPreference = getPreferenceManager().findPreference("group");
		if (groupPreference != null)
			groupPreference.setEnabled(disconnectedState);

		EditTextPreference serverItem = (EditTextPreference)findPreference("server");
		EditTextPreference portItem = (EditTextPreference)findPreference("port");
		EditTextPreference groupItem = (EditTextPreference)findPreference("group");

		String server = prefs.getServer();

		// Each summary shows the stored value, or a placeholder string when the value is empty.
		if (serverItem != null)
			if (server.length() > 0)
				serverItem.setSummary(server);
			else
				serverItem.setSummary(getString(R.string.settings_summary_server));

		String port = prefs.getPort();

		if (portItem != null)
			if (port.length() > 0)
				portItem.setSummary(port);
			else
				portItem.setSummary(getString(R.string.settings_summary_port));

		String group = prefs.getLocalGroup();

		if (mLockscreenLocalGroup != null)
			if (group.length() > 0)
				mLockscreenLocalGroup.setSummary(group);
			else
				mLockscreenLocalGroup.setSummary(getString(R.string.settings_summary_group));

		EditTextPreference usernameItem = (EditTextPreference)findPreference("username");
		EditTextPreference passwordItem = (EditTextPreference)findPreference("userphrase");

		String username = prefs.getUserName();

		// usernameItem has no null check. If the entry is absent, the NullPointerException reaches
		// the caller, and both onStart and onSharedPreferenceChanged catch it.
		if (username.length() > 0)
			usernameItem.setSummary(username);
		else
			usernameItem.setSummary(getString(R.string.settings_summary_username));

		String password = prefs.getPassword();
		String phrase = "";

		// The password summary is masked with one star per character, so "abc" shows "***". An
		// empty password leaves the summary unchanged.
		if (password.length() > 0)
		{
			for (int i = 0; i < password.length(); i++)
				phrase += "*";

			if (passwordItem != null)
				passwordItem.setSummary(phrase);
		}

		return true;
	}

	/**
	 * Returning true lets the new value be saved; returning false rejects it and keeps the old
	 * value. Credential and server edits also clear the login-successful flag.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String phrase = "";
		Settings prefs = new Settings(this);
		String newStrValue = "";

		try {
			// Only String values survive the cast. For checkbox Booleans the ClassCastException is
			// swallowed and newStrValue stays empty.
			newStrValue = String.valueOf((String) newValue);
		} catch (Exception e) {
		}

		if (preference == mLockscreenUser) {
			prefs.setLoginSuccessful(false);
			EditTextPreference item = (EditTextPreference) findPreference("username");
			try {
				item.setSummary(newStrValue);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return true;
		} else if (preference == mLockscreenPassAllow) {
			// Shows or hides the password and auto-login entries right away. Checking the box also
			// clears the stored password and its summary.
			applyAllowPassword(((Boolean)newValue).booleanValue() ? true : false);

			Boolean checked = ((Boolean) newValue).booleanValue();

			if (checked) {
				preferences.edit().putString("userphrase", "").apply();
				mLockscreenPass.setSummary("");
			}

			return true;
		} else if (preference == mLockscreenPass) {
			prefs.setLoginSuccessful(false);
			EditTextPreference item = (EditTextPreference) findPreference("userphrase");

			try {
				if (newStrValue.length() > 0) {

					// Masks the new password with one star per character, as getSettingValues
					// does.
					for (int i = 0; i < newStrValue.length(); i++)
						phrase += "*";

					item.setSummary(phrase);
				} else {
					item.setSummary(getString(R.string.settings_summary_password));
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return true;
		} else if(preference == mLockscreenLocalGroup) {
			prefs.setLoginSuccessful(false);
			EditTextPreference item = (EditTextPreference)findPreference("group");
			try {
				// Integer.decode accepts decimal, hex with "0x" or "#", and octal with a leading
				// zero, and the value must be in 1..65535. For example, "0x1F90" gives 8080 and is
				// accepted, "0" is rejected, and "" throws NumberFormatException and returns
				// false.
				Integer integer = Integer.decode(newStrValue);
				if (newStrValue.length() > 0 && integer != null && integer <= 65535 && integer > 0)
				{
					item.setSummary(newStrValue);
					return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		} else if(preference == mLockscreenServer) {
			prefs.setLoginSuccessful(false);
			EditTextPreference item = (EditTextPreference)findPreference("server");
			try {
				if (newStrValue.length() > 0)
					item.setSummary(newStrValue);
				else
					item.setSummary(getString(R.string.settings_summary_server));

			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return true;
		} else if(preference == mLockscreenPort) {
			prefs.setLoginSuccessful(false);

			EditTextPreference item = (EditTextPreference)findPreference("port");
			try {
				// The port follows the same rule as the group: decode the text, accept only values
				// in 1..65535, and reject the edit otherwise.
				Integer integer = Integer.decode(newStrValue);
				if (newStrValue.length() > 0 && integer != null && integer <= 65535 && integer > 0)
				{
					item.setSummary(newStrValue);
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		} else if (preference == mBTDevices) {

			return true;

		} else if(preference == mFTPort) {

			// The file-transfer port is validated the same way but does not clear the
			// login-successful flag.
			EditTextPreference item = (EditTextPreference)findPreference("ft_port_b");

			try {
				Integer integer = Integer.decode(newStrValue);
				if (newStrValue.length() > 0 && integer != null && integer <= 65535 && integer > 0)
				{
					item.setSummary(newStrValue);
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

			return true;

		} else if (preference == mAudioPttAutoTestDown) {

			EditTextPreference item = (EditTextPreference)findPreference("audio_ptt_auto_test_ptt_down");
			try {
				// Decimal only, accepted range 1..120. For example, "30" is kept, while "0", "121"
				// and non-numeric text are rejected.
				int value = Integer.parseInt(newStrValue);
				if (newStrValue.length() > 0 && value > 0 && value <= 120) {
					item.setSummary(newStrValue);
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

			return true;

		} else if (preference == mAudioPttAutoTestUp) {

			EditTextPreference item = (EditTextPreference)findPreference("audio_ptt_auto_test_ptt_up");
			try {
				int value = Integer.parseInt(newStrValue);
				if (newStrValue.length() > 0 && value > 0 && value <= 120) {
					item.setSummary(newStrValue);
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

			return true;

		} else if (preference.getKey().equals("version_branch")) {

			return true;

		} else if (preference == mAudioScheme) {

			return true;

		} else if (preference == mVolumeLevel) {

			return true;

		} else if (preference == mPttStartTone) {

			return true;

		} else if (preference == mTtsSupport) {

			return true;
		} else if (preference == mPtt2Action) {

			return true;
		} else if (preference == mPtt2Group) {

			return true;

		} else if (preference == mBusyTone) {

			return true;

		} else if (preference == mPtt2Action) {

			return true;

		} else if (preference == mPtt2Group) {

			return true;

		} else if (preference == mOrientation) {

			return true;

		} else if (preference == mFontSize) {

			return true;

		} else if (preference == mPttMediaButton) {

			// Enabling shows a long toast with a usage hint; disabling shows nothing.
			boolean enabled = ((Boolean) newValue).booleanValue();

			if (enabled) {
				Toast toast = Toast.makeText(this, getResources().getText(R.string.use_media_button_hint), Toast.LENGTH_LONG);
				toast.show();
			}

			return true;

		} else if (preference == mUseHotButtons) {

			// Negates the current Settings value, which still reflects the state before this
			// change is saved, so the sub-screen follows the new checkbox state.
			mUseHotButtonsScreen.setEnabled(!prefs.isHotButtonsEnabled());

			return true;
		}

		// Any preference not matched above has its change rejected.
		return false;
	}

	/**
	 * Runs after a value has been written, unlike onPreferenceChange.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		switch(key) {
		// A change to "redundant" refreshes every summary. Failures are logged so the listener
		// keeps working.
		case "redundant":
			try
			{
				getSettingValues();
			} catch (NullPointerException e) {
				Log.e(TAG, "onSharedPreferenceChanged: Exception: " + e);
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case "useVolumeDownAsPtt":
		case "usePoundAsPtt":
			// Either PTT key option hands the full preferences to the hardware key handler so it
			// can reapply its mapping.
			CommonHardwareKeys.INSTANCE.onChange(prefs);
			break;
		case "prefs_allow_log": {

			// Analytics collection and the crash-reporting flag follow the stored allow-log
			// setting.
			FirebaseAnalytics.getInstance(this.getApplicationContext()).setAnalyticsCollectionEnabled(new Settings(this).isAllowLog());
			Utils.INSTANCE.setUSE_CRASHLYTICS(new Settings(this).isAllowLog());

			break;
		}
		// Any of the four keys of a video profile refreshes that profile's summaries and enabled
		// state.
		case "video_profile_ptv" :
		case "video_custom_resolution_ptv":
		case "video_custom_bitrate_ptv":
		case "video_custom_framerate_ptv":
		{
			onUpdateVideoValues( VideoType.VIDEO_PTV );
			break;
		}
		case "video_profile_video_call":
		case "video_custom_resolution_video_call":
		case "video_custom_bitrate_video_call":
		case "video_custom_framerate_video_call":
		{
			onUpdateVideoValues( VideoType.VIDEO_CALL );
			break;
		}
		case "video_profile_video_em":
		case "video_custom_resolution_video_em":
		case "video_custom_bitrate_video_em":
		case "video_custom_framerate_video_em":
		{
			onUpdateVideoValues( VideoType.VIDEO_EM );
			break;
		}
		}
	}

	/**
	 * Key of the local group entry, also looked up as "group" in getSettingValues and
	 * onPreferenceChange.
	 */
	public static final String PREF_LOCAL_GROUP = "group";
	public static final String PREF_LOCATION_UPDATE_INTERVAL = "location_update_interval";

	/**
	 * When true, removes the password, save-password, server, port and username entries from the
	 * user group; when false, adds them back. Callers catch the declared exception.
	 */
	private void applyLogoutLockModeVisibility(boolean logout) throws Exception {

		getPreferenceScreen();// Настройки
		getPreferenceScreen();
		PreferenceGroup group = (PreferenceGroup)findPreference("user");

		if (logout) {
			group.removePreference(mLockscreenPass);
			group.removePreference(mLockscreenPassAllow);
			group.removePreference(mLockscreenServer);
			group.removePreference(mLockscreenPort);
			group.removePreference(mLockscreenUser);
		} else {
			{
				group.addPreference(mLockscreenPass);
				group.addPreference(mLockscreenPassAllow);
				group.addPreference(mLockscreenServer);
				group.addPreference(mLockscreenPort);
				group.addPreference(mLockscreenUser);

				// Re-adding puts the password entry back unconditionally, so the save-password
				// setting is applied again to hide it, along with auto-login, when saving is off.
				applyAllowPassword(new Settings(this).isSavePassword());
			}
		}
	}

	/**
	 * The password and auto-login entries are always shown or hidden together.
	 */
	private void applyAllowPassword(boolean mode) {

		PreferenceGroup group = (PreferenceGroup)findPreference("user");

		if (mode) {
			group.addPreference(mLockscreenPass);
			group.addPreference(mPrefAutoLogin);
		} else {
			group.removePreference(mLockscreenPass);
			group.removePreference(mPrefAutoLogin);
		}
	}

	/**
	 * Direct-mode layout: server-oriented entries leave the user group and the local group entry
	 * joins it. Emergency options and the tts, net, map and indoor categories are removed when
	 * present.
	 */
	private void applyDirectModeVisibility() throws Exception { // Direct mode

		PreferenceScreen prefScreen = getPreferenceScreen();
		PreferenceScreen prefScreenMain = getPreferenceScreen();
		PreferenceGroup group = (PreferenceGroup)findPreference("user");

		group.removePreference(mLockscreenPass);
		group.removePreference(mLockscreenPassAllow);
		group.removePreference(mLockscreenServer);
		group.removePreference(mLockscreenPort);

		group.addPreference(mLockscreenLocalGroup);

		CheckBoxPreference full = (CheckBoxPreference)prefScreen.findPreference("fullscreen_incoming_emergency");

		if (full != null)
			group.removePreference(full);

		PreferenceGroup audioPrefs = (PreferenceGroup)prefScreen.findPreference("audio");

		Preference doubleClick = (Preference)findPreference("use_double_click_for_emergency");

		if (doubleClick != null)
			audioPrefs.removePreference(doubleClick);

		PreferenceGroup ttsPrefs = (PreferenceGroup)prefScreen.findPreference("tts");

		if (ttsPrefs != null)
			prefScreenMain.removePreference(ttsPrefs);

		Preference net = (Preference)prefScreen.findPreference("net");

		if (net != null)
			prefScreenMain.removePreference(net);

		Preference map = (Preference)prefScreen.findPreference("map");

		if (map != null)
			prefScreenMain.removePreference(map);

		Preference indoor = (Preference)prefScreen.findPreference("indoor");

		if (indoor != null)
			prefScreenMain.removePreference(indoor);

		// Removal from the root screen touches only its direct children; entries living inside a
		// category are not affected by these calls.
		prefScreenMain.removePreference(mLockscreenPass);
		prefScreenMain.removePreference(mLockscreenPassAllow);
		prefScreenMain.removePreference(mLockscreenServer);
		prefScreenMain.removePreference(mTtsSupport);
		prefScreenMain.removePreference(mTtsSettings);
		prefScreenMain.removePreference(mFTPort);
		prefScreenMain.removePreference(mTraffic);
	}

	private void applyPTTModeVisibility() {

		Settings settings = new Settings(this);
		PreferenceScreen preferenceScreen =  getPreferenceScreen();

		if (settings.isAppModePTT() && preferenceScreen != null) {
			// "category->key" removes a single preference from a category, a plain key removes the whole category
			String [] remPrefArray = new String[]{
					"indoor",
					"video",
					"category_task_manager",
					"audio->lwp_endless_no_dispatcher_tone"
			};

			// Splitting on "->" gives one part for a whole category or two for a child. For
			// example, "audio->lwp_endless_no_dispatcher_tone" becomes ["audio",
			// "lwp_endless_no_dispatcher_tone"]. A missing category or child is skipped.
			for (String remPrefKey : remPrefArray) {

				String[] key = remPrefKey.split("->");

				if (key.length >= 1) {
					PreferenceCategory category = (PreferenceCategory) preferenceScreen.findPreference(key[0]);

					if (category != null) {

						if (key.length < 2) {
							preferenceScreen.removePreference(category);
						} else {
							Preference preference = category.findPreference(key[1]);

							if (preference != null)
								category.removePreference(preference);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps BluetoothDevice type constants to short labels for the device list; any other value
	 * gives "Unknown".
	 */
	private String getBTType(int type) {
		String result = "Unknown";
		String[] types = { "Classic", "Dual", "LE" };

		switch (type) {
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				result = types[0];
				break;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				result = types[1];
				break;
			case BluetoothDevice.DEVICE_TYPE_LE:
				result = types[2];
				break;
			default:
		}

		return result;
	}
}
