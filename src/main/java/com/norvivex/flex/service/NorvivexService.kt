/*
 * Runs as a bound and started Android service that keeps a push-to-talk connection alive. onCreate
 * starts ServiceManagers, creates a partial wake lock and a non-reference-counted Wi-Fi lock, and
 * registers a Wi-Fi state receiver. It also registers hardware key receivers unless the
 * "use_hw_intents" preference is false. Each onStartCommand rebuilds media button handling, then
 * passes the intent to handleCommand, which connects, reconnects, logs out, updates or applies API
 * configuration through managers fetched from ServiceManagers. A null restart intent is replaced
 * by the connect intent saved in shared preferences, and onDestroy stops the managers and releases
 * the receivers, locks and media session.
 */
package com.norvivex.flex.service

import android.annotation.TargetApi
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi

import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.features.logout.PasswordManager
import com.norvivex.flex.service.api.ServiceStatusObserver
import com.norvivex.flex.service.api.NorvivexApiReceiver
import com.norvivex.flex.service.bluetooth.BluetoothDKPTTReceiver
import com.norvivex.flex.service.bluetooth.BluetoothManager
import com.norvivex.flex.service.connection.ConnectionConfig
import com.norvivex.flex.service.connection.ConnectionNotification
import com.norvivex.flex.service.hardware.ecom.EcomHardwareReceiver
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver
import com.norvivex.flex.service.hardware.kirisun.KirisunHardwareReceiver
import com.norvivex.flex.service.hardware.samsung.SamsungHardwareReceiver
import com.norvivex.flex.service.hardware.sonim.SonimHardwareReceiver
import com.norvivex.flex.service.intents.WiredHeadsetReceiver
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.version.VersionManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.service.panasonic.PanasonicHandler
import com.norvivex.flex.service.telephony.NorvivexTelephonyManager
import com.norvivex.flex.service.zte.ZtePttHandler
import com.norvivex.flex.utils.HashUtils
import com.norvivex.flex.utils.Utils

/**
 * Also listens to its own default SharedPreferences, so changes to "use_hw_intents" and
 * "bt_device_uuid" take effect while the service runs.
 */
class NorvivexService : Service(), SharedPreferences.OnSharedPreferenceChangeListener
{
    // Acquired only through checkWifiLock, which needs Wi-Fi connected and the wake lock held. It
    // is created non-reference-counted, so one release undoes any number of acquire calls.
    private var mWifiLock: WifiManager.WifiLock? = null
    // Created in onCreate but not acquired there. A connect or API login from a disconnected or
    // logged-out state acquires it, and logout and onDestroy release it.
    private var wl: PowerManager.WakeLock? = null
    private var mWifiConnectionReceiver: BroadcastReceiver? = null
    // Last Wi-Fi state reported by WifiConnectionReceiver. It starts false, so no Wi-Fi lock is
    // taken before a connected broadcast arrives.
    private var mWifiConnected: Boolean = false
    private var preferences: SharedPreferences? = null

    // Obtained at the end of onCreate and released on logout, on API configure and in onDestroy.
    internal var notification: ConnectionNotification? = null

    // Key receivers created by registerBroadcastReceivers and nulled by
    // unregisterBroadcastReceivers. Each is paired with a static isRegistered flag on its own
    // class, which guards unregistration.
    private var sonimHardwareReceiver: SonimHardwareReceiver? = null
    private var ecomHardwareReceiver: EcomHardwareReceiver? = null
    private var samsungHardwareReceiver: SamsungHardwareReceiver? = null
    private var bluetoothDKPTTReceiver: BluetoothDKPTTReceiver? = null
    private var kirisunHardwareReceiver: KirisunHardwareReceiver? = null
    // On API 21 and above, this session receives media button events. onStartCommand rebuilds it
    // on every call, releasing the previous one first.
    private var mediaSessionCompat: MediaSession? = null
    private var wiredHeadsetReceiver: WiredHeadsetReceiver? = null

    // Returned from every onBind, so bound clients in the same process get this service instance
    // directly.
    private val mBinder = LocalBinder()
    // Time in milliseconds of the last media button event the session callback forwarded. The
    // callback uses it to drop events that arrive within 100 ms of it.
    private var mMediaEventDelay: Long = 0

    // A plain in-process Binder: its only job is to hand the enclosing service instance to the
    // client.
    inner class LocalBinder : Binder()
    {
        val service: NorvivexService
            get() = this@NorvivexService
    }

    override fun onBind(intent: Intent): IBinder?
    {
        return mBinder
    }

    // Returning false tells the system not to call onRebind, so later clients are served through
    // onBind again.
    override fun onUnbind(intent: Intent): Boolean
    {
        return false
    }

    override fun onCreate()
    {
        Log.d(TAG, "=>onCreate CHECK_CONN $this")
        super.onCreate()
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // The "local" preference, false when absent, selects how the managers start. This must
        // come before handleCommand, which fetches managers with ServiceManagers.get and asserts
        // the result non-null.
        ServiceManagers.start(applicationContext, preferences?.getBoolean("local", false) ?: false)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock tag is the localized service_is_connected string. The lock is acquired
        // later in handleCommand, not here.
        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.service_is_connected))
        mWifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock("WifiLock")
        // Non-reference-counted, so the repeated acquire calls from checkWifiLock are all undone
        // by a single release.
        mWifiLock!!.setReferenceCounted(false)

        // Stays registered for the whole life of the service. Until it reports a connected
        // network, mWifiConnected is false and the Wi-Fi lock is not taken.
        registerWifiConnectionReceiver()

        // Bluetooth starts only when a device UUID is stored; a missing or empty "bt_device_uuid"
        // stops it instead. The same check is repeated when that key changes.
        if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("bt_device_uuid", ""))) BluetoothManager.start(applicationContext)
        else BluetoothManager.stop()

        // Each of these handlers, and the telephony manager below, has a matching stop call in
        // onDestroy.
        ZtePttHandler.registerHandler(applicationContext)
        PanasonicHandler.registerHandler(applicationContext)

        NorvivexTelephonyManager.start(applicationContext)

        // Hardware key receivers are on by default. They are registered when the preference is
        // true or absent, and a null preferences object also counts as on.
        if (preferences == null || preferences!!.getBoolean("use_hw_intents", true))
        {
            Log.d("CheckIntents", "PREF_USE_HW_INTENTS true")
            registerBroadcastReceivers()
        }

        // Removed again in onDestroy before preferences is set to null.
        preferences?.registerOnSharedPreferenceChangeListener(this)

        notification = ConnectionNotification.getInstance(applicationContext, this)
    }

    // Only two keys are acted on. Any other key, or a null key, falls through the when without
    // effect.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?)
    {
        when (key)
        {
            "use_hw_intents" ->
            {
                // A null preferences argument reads as true, the same default onCreate uses.
                val useHwIntents = sharedPreferences?.getBoolean("use_hw_intents", true) ?: true
                if (useHwIntents)
                {
                    registerBroadcastReceivers()
                }
                else
                {
                    unregisterBroadcastReceivers()
                }
                Log.d("CheckIntents", "onSharedPreferenceChanged PREF_USE_HW_INTENTS $useHwIntents")
            }

            "bt_device_uuid" ->
            {
                // A non-empty UUID stops and then restarts Bluetooth, so a newly chosen device is
                // used. An empty one only stops it.
                if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("bt_device_uuid", "")))
                {
                    BluetoothManager.stop()
                    BluetoothManager.start(applicationContext)
                }
                else BluetoothManager.stop()
            }
        }
    }

    // Creates fresh receiver instances and registers each one on the application context with its
    // own action filter. It then sets the static isRegistered flag that
    // unregisterBroadcastReceivers checks before unregistering.
    private fun registerBroadcastReceivers()
    {
        Log.d("CheckIntents", "registerBroadcastReceivers")
        wiredHeadsetReceiver = WiredHeadsetReceiver()
        val filter = IntentFilter()
        // Priority only affects delivery order for ordered broadcasts. It is set on the headset
        // filter alone, not on the vendor filters below.
        filter.priority = 64000
        // On API 26 and above the full BROADCAST_INTENT_FILTERS list goes to the headset receiver,
        // and that list already includes ACTION_HEADSET_PLUG and ACTION_MEDIA_BUTTON. Below 26
        // only headset plug events are registered here.
        if (Build.VERSION.SDK_INT >= 26) BROADCAST_INTENT_FILTERS.forEach { filter.addAction(it) }
        else filter.addAction(Intent.ACTION_HEADSET_PLUG)

        applicationContext.registerReceiver(wiredHeadsetReceiver, filter)
        WiredHeadsetReceiver.isRegistered = true

        // This receiver is a shared instance held by its own class. It is registered only if that
        // instance already exists, and this service never creates it or sets it to null.
        if (HyteraHardwareReceiver.instance != null)
        {
            val intentFilterHytera = IntentFilter()
            val hyteraFilters = arrayOf("com.meigsmart.meigkeyaccessibility.onkeyevent", "key.intent.action.onkeyevent")
            hyteraFilters.forEach { intentFilterHytera.addAction(it) }
            applicationContext.registerReceiver(HyteraHardwareReceiver.instance, intentFilterHytera)
            HyteraHardwareReceiver.isRegistered = true
        }

        sonimHardwareReceiver = SonimHardwareReceiver()
        val intentFilterSonim = IntentFilter()
        arrayOf("com.sonim.intent.action.PTT_KEY_UP", "com.sonim.intent.action.PTT_KEY_DOWN", "com.sonim.intent.action.SOS_KEY_UP", "com.sonim.intent.action.SOS_KEY_DOWN", "com.sonim.intent.action.YELLOW_KEY_UP", "com.sonim.intent.action.YELLOW_KEY_DOWN").forEach { intentFilterSonim.addAction(it) }
        applicationContext.registerReceiver(sonimHardwareReceiver, intentFilterSonim)
        SonimHardwareReceiver.isRegistered = true

        ecomHardwareReceiver = EcomHardwareReceiver()
        val filterEcom = IntentFilter()
        ECOM_INTENT_FILTERS.forEach { filterEcom.addAction(it) }
        applicationContext.registerReceiver(ecomHardwareReceiver, filterEcom)
        EcomHardwareReceiver.isRegistered = true

        bluetoothDKPTTReceiver = BluetoothDKPTTReceiver()
        val intentFilterBt = IntentFilter()
        arrayOf("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT", "android.bluetooth.device.action.ACL_CONNECTED", "android.bluetooth.device.action.ACL_DISCONNECTED").forEach { intentFilterBt.addAction(it) }
        intentFilterBt.addCategory("android.bluetooth.headset.intent.category.companyid.85")
        applicationContext.registerReceiver(bluetoothDKPTTReceiver, intentFilterBt)
        BluetoothDKPTTReceiver.isRegistered = true

        // The only receiver built with the service instance. handleCommand later calls setHardKey
        // on it when a connect or API login arrives.
        samsungHardwareReceiver = SamsungHardwareReceiver(this)
        val intentFilterSamsung = IntentFilter()
        SAMSUNG_INTENT_FILTERS.forEach { filterName -> intentFilterSamsung.addAction(filterName) }
        applicationContext.registerReceiver(samsungHardwareReceiver, intentFilterSamsung)
        SamsungHardwareReceiver.isRegistered = true

        kirisunHardwareReceiver = KirisunHardwareReceiver()
        val intentFilterKirisun = IntentFilter()
        KirisunHardwareReceiver.KIRISUN_INTENT_FILTERS.forEach { intentFilterKirisun.addAction(it) }
        applicationContext.registerReceiver(kirisunHardwareReceiver, intentFilterKirisun)
        KirisunHardwareReceiver.isRegistered = true
    }

    // Each receiver is unregistered only when its field is set and its static flag is true,
    // because unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered. The flag is cleared right after the call, and the field is nulled in every case.
    private fun unregisterBroadcastReceivers()
    {
        Log.d("CheckIntents", "unregisterBroadcastReceivers")
        if (wiredHeadsetReceiver != null && WiredHeadsetReceiver.isRegistered) applicationContext.unregisterReceiver(wiredHeadsetReceiver).also { WiredHeadsetReceiver.isRegistered = false }
        wiredHeadsetReceiver = null

        if (sonimHardwareReceiver != null && SonimHardwareReceiver.isRegistered) applicationContext.unregisterReceiver(sonimHardwareReceiver).also { SonimHardwareReceiver.isRegistered = false }
        sonimHardwareReceiver = null

        if (ecomHardwareReceiver != null && EcomHardwareReceiver.isRegistered) applicationContext.unregisterReceiver(ecomHardwareReceiver).also { EcomHardwareReceiver.isRegistered = false }
        ecomHardwareReceiver = null

        if (samsungHardwareReceiver != null && SamsungHardwareReceiver.isRegistered) applicationContext.unregisterReceiver(samsungHardwareReceiver).also { SamsungHardwareReceiver.isRegistered = false }
        samsungHardwareReceiver = null

        if (bluetoothDKPTTReceiver != null && BluetoothDKPTTReceiver.isRegistered) applicationContext.unregisterReceiver(bluetoothDKPTTReceiver).also { BluetoothDKPTTReceiver.isRegistered = false }
        bluetoothDKPTTReceiver = null

        if (kirisunHardwareReceiver != null && KirisunHardwareReceiver.isRegistered) applicationContext.unregisterReceiver(kirisunHardwareReceiver).also { KirisunHardwareReceiver.isRegistered = false }
        kirisunHardwareReceiver = null

        val hardwareKeyReceiver = HyteraHardwareReceiver.instance
        // The shared instance is unregistered but kept, so a later registerBroadcastReceivers call
        // registers that same object again.
        if (hardwareKeyReceiver != null && HyteraHardwareReceiver.isRegistered) applicationContext.unregisterReceiver(hardwareKeyReceiver).also { HyteraHardwareReceiver.isRegistered = false }
    }

    // Runs for every start request, including a system restart that passes a null intent. The
    // media session is rebuilt before the command is handled.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        Log.d(TAG, "=>onStartCommand CHECK_CONN $this")

        configureMediaButtons(true)
        // handleCommand's result decides restart behavior: START_STICKY after commands that keep
        // the connection, otherwise START_NOT_STICKY.
        return handleCommand(intent)
    }

    // Teardown order: managers and vendor handlers stop first, then Bluetooth and telephony, then
    // key receivers, both locks, the Wi-Fi receiver, the media session and the preference
    // listener. The notification is released after super.onDestroy.
    override fun onDestroy()
    {
        Log.d(TAG, "=>onDestroy CHECK_CONN $this")

        ServiceManagers.stop()
        ZtePttHandler.stop()
        PanasonicHandler.stop()

        BluetoothManager.stop()

        NorvivexTelephonyManager.stop()
        unregisterBroadcastReceivers()
        // Each lock is released only if held and then set to null. After this, a late call to
        // checkWifiLock returns at its first null check.
        if (wl != null && wl!!.isHeld) wl?.release()
        wl = null
        if (mWifiLock != null && mWifiLock!!.isHeld) mWifiLock?.release()
        mWifiLock = null
        unregisterWifiConnectionReceiver()
        configureMediaButtons(false)
        preferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Once this is null, saveConnect writes nothing and loadConnect reads an empty string.
        preferences = null
        super.onDestroy()
        notification?.release()

        Log.d(TAG, "<=onDestroy CHECK_CONN $this")
    }

    // Below API 21 the legacy AudioManager media button registration is used; from 21 on, a
    // MediaSession. onStartCommand calls this with true and onDestroy with false.
    private fun configureMediaButtons(start: Boolean)
    {
        if (Build.VERSION.SDK_INT < 21)
        {
            toggleAudioManagerBtnReceiver(start)
        }
        else
        {
            toggleMediaSessionBtnReceiver(start)
        }
    }

    // Registers or unregisters WiredHeadsetReceiver in this package as the component that receives
    // media button intents.
    private fun toggleAudioManagerBtnReceiver(start: Boolean)
    {
        val audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        val mediaButtonReceiver = ComponentName(packageName, WiredHeadsetReceiver::class.java.name)

        if (start)
        {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver)
        }
        else
        {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver)
        }
    }

    // Plays the bundled silence clip and requests full audio focus, accepting a delayed grant.
    // Each player releases itself when the clip ends, and every later focus gain plays the clip
    // once more. On Android 8.0 and above, media buttons go to the session of the app that played
    // audio most recently, and the clip gives this app that position.
    @TargetApi(Build.VERSION_CODES.O)
    private fun setAudioFocusListener()
    {
        MediaPlayer.create(this, R.raw.silence).apply { setOnCompletionListener { it.release() } }.start()

        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            { // play the silent sound again once focus is gained
                MediaPlayer.create(this@NorvivexService, R.raw.silence).apply { setOnCompletionListener { it.release() } }.start()
            }
        }.build()
        // The result of this request is not read. If the grant is delayed, it arrives later
        // through the listener above, which replays the clip.
        audioManager.requestAudioFocus(focusReq)

        if (mediaSessionCompat != null) mediaSessionCompat!!.isActive = true
    }

    // Start releases any previous session and creates a new one tagged with the package name, so
    // repeated start commands leave one live session. Stop clears the callback on API 26 and above
    // and releases the session.
    @RequiresApi(21)
    private fun toggleMediaSessionBtnReceiver(start: Boolean)
    {
        if (start)
        {
            mediaSessionCompat?.release()
            mediaSessionCompat = MediaSession(applicationContext, packageName)
            // Below API 26, media buttons reach WiredHeadsetReceiver through a broadcast
            // PendingIntent with request code 0. FLAG_UPDATE_CURRENT reuses that same
            // PendingIntent on each restart.
            if (Build.VERSION.SDK_INT < 26)
            {
                val mButtonIntent = Intent(this, WiredHeadsetReceiver::class.java)
                val mPendingIntent = PendingIntent.getBroadcast(this, 0, mButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                mediaSessionCompat?.setMediaButtonReceiver(mPendingIntent)
            }

            if (Build.VERSION.SDK_INT >= 26) setAudioFocusListener()
            if (mediaSessionCompat != null)
            {
                if (Build.VERSION.SDK_INT >= 26)
                {
                    // Set to the current time, so media button events within the first 100 ms
                    // after the session is built are dropped.
                    mMediaEventDelay = System.currentTimeMillis()
                    mediaSessionCompat!!.setCallback(object : MediaSession.Callback()
                    {
                        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean
                        {
                            // An event is forwarded only if strictly more than 100 ms have passed
                            // since the last forwarded one. Example: with the last at 1000, an
                            // event at 1100 fails (1000 > 1000 is false) and returns false without
                            // updating the time; one at 1101 is forwarded and sets the time to
                            // 1101.
                            return if (System.currentTimeMillis() - 100 > mMediaEventDelay)
                            {
                                mMediaEventDelay = System.currentTimeMillis()
                                Log.d("CheckMediaButton", "callback $mediaButtonEvent")
                                // Re-sends the received media button intent as an app broadcast.
                                // On API 26 and above, the headset receiver's filter includes
                                // ACTION_MEDIA_BUTTON and can pick it up.
                                sendBroadcast(mediaButtonEvent)
                                super.onMediaButtonEvent(mediaButtonEvent)
                            }
                            else false
                        }
                    })
                }

                // The session reports STATE_PLAYING at position 0 and speed 0 and is marked
                // active, so it can be chosen as the media button target.
                mediaSessionCompat!!.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 0F).build())
                mediaSessionCompat!!.isActive = true
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 26) if (mediaSessionCompat != null)
            {
                mediaSessionCompat!!.setCallback(null)
            }
            if (mediaSessionCompat != null) mediaSessionCompat!!.release()
        }
    }

    // Returns whatever Utils.str2intent builds from the stored string. handleCommand uses it only
    // when the service is started with a null intent.
    private fun loadConnect(): Intent?
    {
        val s = preferences?.getString("save_connect_intent", "") ?: ""
        return Utils.str2intent(s)
    }

    // Stores the intent serialized by Utils.intent2str. handleCommand passes null after non-sticky
    // commands to clear the saved connect. The write goes through apply, so it is asynchronous.
    private fun saveConnect(intent: Intent?)
    {
        preferences?.edit()?.putString("save_connect_intent", Utils.intent2str(intent))?.apply()
    }

    // Takes the incoming intent or, if that is null, the saved connect intent, and dispatches on
    // its action. Each branch yields whether the service stays sticky: sticky results return
    // START_STICKY, non-sticky ones clear the saved intent and return START_NOT_STICKY. With no
    // intent at all, nothing runs and START_NOT_STICKY is returned.
    private fun handleCommand(intent: Intent?): Int
    {
        var defaultIntent = intent
        var retResult = START_NOT_STICKY
        if (defaultIntent == null) defaultIntent = loadConnect()

        if (defaultIntent != null)
        {
            val action = defaultIntent.action
            // logout and configure commands leave the service non-sticky and clear the saved connect intent
            val sticky = when
            {
                // Connect and API login share this setup: favorites are loaded, hard keys are set
                // on the key receiver, and the status observer and API receiver are registered.
                // All of this runs on every such intent, even when already connected.
                listOf(ACTION_CONNECT, ACTION_API_LOGIN).contains(action) ->
                {
                    User.setFavoriteList(Settings(this).getFavorites())
                    samsungHardwareReceiver?.setHardKey()
                    ServiceManagers.registerObserver(ServiceStatusObserver.getSingleton(applicationContext))
                    NorvivexApiReceiver.registerReceiver(applicationContext)
                    Log.d("CheckIntents", "NorvivexApiReceiver registerReceiver")
                    val connectionManager = ServiceManagers.get(ConnectionManager::class.java)!!
                    val connectionState = connectionManager.connectionState
                    // Only from Dissconnected or Logout does this branch take the wake lock,
                    // connect and save the intent. In any other state the current connection is
                    // left alone, but the result is still sticky.
                    if (connectionState.state == IConnectionState.State.Dissconnected || connectionState.state == IConnectionState.State.Logout)
                    {
                        if (wl != null && !wl!!.isHeld) wl?.acquire()

                        Log.i("ReconnectLoop", "=>NorvivexService ACTION_CONNECT cm->connect CHECK_CONN")
                        // getConnectionConfig merges the stored settings with any username,
                        // password or direct group extras on this intent.
                        connectionManager.connect(getConnectionConfig(defaultIntent))
                        Log.i("ReconnectLoop", "<=NorvivexService ACTION_CONNECT cm->connect")
                        // Saved after connect, so a restart with a null intent replays this same
                        // connect.
                        saveConnect(defaultIntent)
                    }
                    true
                }

                // Closes system dialogs and hands off to PasswordManager.checkPassword. This
                // branch makes no ConnectionManager call and keeps the service sticky.
                action == ACTION_DISCONNECT ->
                {
                    val intentClose = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    applicationContext.sendBroadcast(intentClose)
                    val passwordManager = PasswordManager(applicationContext)
                    passwordManager.checkPassword()
                    true
                }

                // The two reconnect actions differ only in which ConnectionManager method they
                // call. Both build a fresh config from settings and the intent's extras.
                action == ACTION_RECONNECT ->
                {
                    val connectionManagerReconnect = ServiceManagers.get(ConnectionManager::class.java)!!
                    connectionManagerReconnect.reconnect(getConnectionConfig(defaultIntent))
                    true
                }

                action == ACTION_RECONNECT_REST ->
                {
                    val connectionManagerReconnectRest = ServiceManagers.get(ConnectionManager::class.java)!!
                    connectionManagerReconnectRest.reconnectRest(getConnectionConfig(defaultIntent))
                    true
                }

                // Logout calls disconnect and then stopMachine on the ConnectionManager, then
                // releases the notification and the wake lock. It returns false, so the saved
                // connect intent is cleared and a restart does not reconnect.
                listOf(ACTION_LOGOUT, ACTION_API_LOGOUT).contains(action) ->
                {
                    Log.i("ReconnectLoop", "=>NorvivexService " + defaultIntent.action + " stopMachine CHECK_CONN")
                    val connectionManagerDisconnect = ServiceManagers.get(ConnectionManager::class.java)!!
                    connectionManagerDisconnect.disconnect()
                    val connectionManagerLogout = ServiceManagers.get(ConnectionManager::class.java)!!
                    connectionManagerLogout.stopMachine()
                    notification?.release()

                    if (wl != null && wl!!.isHeld) wl?.release()
                    Log.i("ReconnectLoop", "<=NorvivexService " + defaultIntent.action + " stopMachine")
                    false
                }

                // Closes system dialogs, then hands off to VersionManager.update.
                action == ACTION_UPDATE ->
                {
                    val closeIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    applicationContext.sendBroadcast(closeIntent)
                    val versionManager = ServiceManagers.get(VersionManager::class.java)!!
                    versionManager.update()
                    true
                }

                // Both Bluetooth reconnect actions go straight to BluetoothManager and keep the
                // service sticky.
                action == ACTION_RECONNECT_BT_SCO ->
                {
                    BluetoothManager.reconnectBtSco()
                    true
                }

                action == ACTION_RECONNECT_BT_COM ->
                {
                    BluetoothManager.reconnectBtInCom()
                    true
                }

                // Each extra present on the intent overwrites its setting, and absent extras leave
                // settings unchanged. The resulting values are then broadcast back under the
                // request action with ".res" appended.
                action == ACTION_API_CONFIGURE ->
                {
                    val settings = Settings(this)
                    if (defaultIntent.hasExtra(EXTRA_SAVE_USERPHRASE))
                    {
                        // A missing value reads as true, and the two flags are always written as
                        // opposites. Example: false stores userphrase_save=false and
                        // userphrase_save_ask=true.
                        val savePassword = defaultIntent.getBooleanExtra(EXTRA_SAVE_USERPHRASE, true)
                        val editor = preferences?.edit()
                        editor?.putBoolean("userphrase_save", savePassword)
                        editor?.putBoolean("userphrase_save_ask", !savePassword)
                        editor?.apply()
                    }

                    // The stored port, or 65000 if it does not parse as a number. It is used only
                    // as the default when the EXTRA_PORT extra exists but is not an Int.
                    var port: Int
                    try
                    {
                        port = settings.getPort().toInt()
                    }
                    catch (e: NumberFormatException)
                    {
                        port = java.lang.Integer.parseInt("65000")
                        e.printStackTrace()
                    }

                    if (defaultIntent.hasExtra(EXTRA_HOST))
                    {
                        val host = defaultIntent.getStringExtra(EXTRA_HOST)
                        settings.setServer(host)
                    }

                    if (defaultIntent.hasExtra(EXTRA_PORT))
                    {
                        settings.setPort(defaultIntent.getIntExtra(EXTRA_PORT, port))
                    }

                    if (defaultIntent.hasExtra(EXTRA_USERNAME))
                    {
                        val userName = defaultIntent.getStringExtra(EXTRA_USERNAME)
                        settings.setUserName(userName)
                    }

                    // The password echoed in the response starts as the stored hash or plain
                    // value, chosen by HashUtils.useHash. A supplied extra replaces it: in hash
                    // mode the plain setting is emptied and its SHA-1 is stored; otherwise it is
                    // stored as plain text. The response carries the value as received, not the
                    // hash.
                    var password = if (HashUtils.useHash()) settings.getHashpassword() else settings.getPassword()
                    if (defaultIntent.hasExtra(EXTRA_PASSWORD))
                    {
                        password = defaultIntent.getStringExtra(EXTRA_PASSWORD)
                        settings.setPassword(if (HashUtils.useHash()) "" else password)
                        if (HashUtils.useHash()) settings.setHashpassword(HashUtils.getSha1Hash(password))
                    }

                    if (defaultIntent.hasExtra(EXTRA_AUTOSTART))
                    {
                        settings.setStartAtBoot(defaultIntent.getBooleanExtra(EXTRA_AUTOSTART, false))
                    }

                    if (defaultIntent.hasExtra(EXTRA_AUTOLOGIN))
                    {
                        settings.setAutoLogin(defaultIntent.getBooleanExtra(EXTRA_AUTOLOGIN, false))
                    }

                    if (defaultIntent.hasExtra(EXTRA_USEALIAS))
                    {
                        settings.setNameAliasEnabled(defaultIntent.getBooleanExtra(EXTRA_USEALIAS, false))
                    }

                    if (defaultIntent.hasExtra(EXTRA_PTT_MEDIA_BUTTON_ENABLED))
                    {
                        settings.setMediaPttEnabled(defaultIntent.getBooleanExtra(EXTRA_PTT_MEDIA_BUTTON_ENABLED, false))
                    }

                    // Built after all writes, so it reports the stored settings, except the
                    // password, which is the value read or received above.
                    val responseIntent = apiResponseIntent(defaultIntent)
                    responseIntent.putExtra(EXTRA_HOST, settings.getServer())
                    responseIntent.putExtra(EXTRA_PORT, settings.getPort())
                    responseIntent.putExtra(EXTRA_USERNAME, settings.getUserName())
                    responseIntent.putExtra(EXTRA_PASSWORD, password)
                    responseIntent.putExtra(EXTRA_AUTOSTART, settings.startAtBoot())
                    responseIntent.putExtra(EXTRA_AUTOLOGIN, settings.autoLogin())
                    responseIntent.putExtra(EXTRA_USEALIAS, settings.getNameAliasEnabled())
                    responseIntent.putExtra(EXTRA_PTT_MEDIA_BUTTON_ENABLED, settings.getMediaPttEnabled())
                    sendBroadcast(responseIntent)
                    // Configure also releases the notification and returns false, which clears the
                    // saved connect intent.
                    notification?.release()
                    false
                }

                else -> true
            }

            // A non-sticky result also erases the saved connect, so a null-intent restart finds
            // nothing to replay.
            if (sticky) retResult = START_STICKY
            else saveConnect(null)
        }

        return retResult
    }

    // Builds the config from stored settings; intent extras then override username, password and
    // direct group. Server always comes from settings, and port falls back to 65000 when it is not
    // numeric. Example: stored user "a" with extra "b" yields "b". An extra password is used as
    // received, without HashUtils hashing.
    @Suppress("DEPRECATION")
    private fun getConnectionConfig(intent: Intent?): ConnectionConfig
    {
        val settings = Settings(this@NorvivexService)
        var port: Int
        try
        {
            port = settings.getPort().toInt()
        }
        catch (e: NumberFormatException)
        {
            port = Integer.parseInt("65000")
            e.printStackTrace()
        }

        var imei = ""
        try
        {
            // The device id becomes "" when it is null or when reading it throws
            // SecurityException; the deprecated call is why the annotation is present.
            imei = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
        } catch (e: SecurityException) {}

        var userName = settings.getUserName()
        var userPhrase = if (HashUtils.useHash()) settings.getHashpassword() else settings.getPassword()
        var directGroup = settings.getLocalGroup()

        if (intent != null && intent.hasExtra(EXTRA_USERNAME))
        {
            userName = intent.getStringExtra(EXTRA_USERNAME)
        }
        if (intent != null && intent.hasExtra(EXTRA_DIRECT_GROUP))
        {
            directGroup = intent.getStringExtra(EXTRA_DIRECT_GROUP)
        }
        if (intent != null && intent.hasExtra(EXTRA_PASSWORD))
        {
            userPhrase = intent.getStringExtra(EXTRA_PASSWORD)
        }

        return ConnectionConfig(settings.getServer(), port, userName, userPhrase, imei, directGroup)
    }

    // Example: an ACTION_API_CONFIGURE request gets a response whose action is
    // ACTION_API_CONFIGURE + ".res". No extras are copied from the request.
    private fun apiResponseIntent(i: Intent): Intent
    {
        val response = Intent()
        response.action = i.action + ".res"
        return response
    }

    // Only NETWORK_STATE_CHANGED_ACTION can mark Wi-Fi connected, and only a Wi-Fi
    // CONNECTIVITY_ACTION can mark it disconnected. A not-connected network state event is
    // ignored. Either change then re-evaluates the Wi-Fi lock.
    inner class WifiConnectionReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION)
            {
                val networkInfo: NetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
                if (networkInfo.isConnected)
                {
                    Log.w("Inetify", "Wifi is connected: $networkInfo")
                    mWifiConnected = true
                    checkWifiLock()
                }
            }
            else if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION)
            {
                val netInfo = intent.getParcelableExtra<NetworkInfo?>(ConnectivityManager.EXTRA_NETWORK_INFO)
                if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI)
                {
                    if (!netInfo.isConnected)
                    {
                        Log.w("Inetify", "Wifi is disconnected: $netInfo")
                        mWifiConnected = false
                        checkWifiLock()
                    }
                }
            }
        }
    }

    // Registered on the service context rather than the application context, and removed in
    // onDestroy.
    private fun registerWifiConnectionReceiver()
    {
        mWifiConnectionReceiver = WifiConnectionReceiver()
        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mWifiConnectionReceiver, filter)
    }

    // The null check makes a second call do nothing.
    private fun unregisterWifiConnectionReceiver()
    {
        if (mWifiConnectionReceiver != null)
        {
            unregisterReceiver(mWifiConnectionReceiver)
            mWifiConnectionReceiver = null
        }
    }

    // Acquires the Wi-Fi lock only when Wi-Fi is connected and the wake lock is held, and releases
    // it whenever Wi-Fi is disconnected. Connected with the wake lock not held leaves the lock as
    // it is. After onDestroy nulls either lock, the call returns at once.
    fun checkWifiLock()
    {
        if (mWifiLock == null) return
        if (wl == null) return
        if (mWifiConnected) if (wl!!.isHeld) mWifiLock!!.acquire()
        if (!mWifiConnected) mWifiLock!!.release()
    }

    // Shared constants: action lists for the key receiver filters, the command actions
    // handleCommand dispatches on, and the extra keys that API clients send and receive.
    companion object
    {
        // Registered only on API 26 and above, on the headset receiver's filter, in
        // registerBroadcastReceivers.
        val BROADCAST_INTENT_FILTERS = arrayOf("com.yl.ptt.keydown", "com.yl.ptt.keyup", "android.intent.action.button1Key",
                "android.intent.action.button2Key",
                Intent.ACTION_HEADSET_PLUG, Intent.ACTION_MEDIA_BUTTON, "android.intent.action.SOFT_LEFT_BUTTON", "android.intent.action.ACTION_PTT_BUTTON_DOWN", "android.intent.action.ACTION_PTT_BUTTON_UP",
                "com.dfl.f034.pttdown",
                "com.dfl.f034.pttup",
                "android.intent.action.SOS_BUTTON",
                "android.intent.action.PTT.down",  "android.intent.action.PTT.up",
                "com.cei.PTTKEY_HELD",
                "com.cei.PTTKEY_RELEASED",
                "android.intent.ACTION_PTT_KEY",
                "com.kyocera.android.intent.action.PTT_BUTTON",
                "android.intent.action.HK1.down", "android.intent.action.HK1.up", "android.intent.action.HK2.down", "android.intent.action.HK2.up", "com.runbo.sos.key.down",
                "com.runbo.ptt.key.down",
                "com.runbo.ptt.key.up",
                "com.runbo.knobkey.channel",  "com.runbo.knobkey.channel2",  "android.intent.action.ZED_PRESS",
                "android.intent.action.RELEASE_PTT",
                "com.dfl.a9.camdown", "com.dfl.a9.camup", "cn.ruggear.customkey.MyAction",
                "com.elektrobit.pttbutton.PTTBUTTON_DOWN", "com.elektrobit.pttbutton.PTTBUTTON_UP", "com.bittium.emergencybutton.EMERGENCY_DOWN", "com.kodiak.intent.action.PTT_Button", "com.daehap.intent.action.PTT_BUTTON", "com.kodiak.intent.action.PTT_BUTTON", "android.intent.action.PHONE_DC_KEY", "com.kyocera.android.intent.action.PHONE_PTT_KEY", "android.intent.action.SOS.down", "android.intent.action.SOS.up", "android.intent.action.call.down", "android.intent.action.call.up", "com.zello.ptt.down", "com.zello.ptt.up", "android.intent.LAUNCH_PRIVILEGED_APP", "android.intent.action.CHANNELUP.down", "android.intent.action.CHANNELDOWN.down", "android.intent.action.knob.right", "android.intent.action.knob.left", "android.intent.action.pttUp.down", "android.intent.action.pttDown.down", "android.intent.action.BSOS.down", "android.intent.action.BSOS.up", "com.symbol.button.R1", "com.android.ptt.down", "com.android.ptt.up", "android.intent.action.CHANNELUP", "android.intent.action.CHANNELDOWN", "android.intent.action.SWPOC.down", "com.android.SOS_KEY_DOWN", "com.android.PTT_KEY_DOWN", "com.android.PTT_KEY_UP", "android.intent.action.FUNC_LONG_PRESS", "com.android.action.KEYCODE_FORWARD_NEW", "com.android.action.KEYCODE_BACKWARD", "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN", "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP", "android.intent.action.MAP.down", "android.intent.action.P1.down", "android.intent.action.P1.up", "android.intent.action.P2.down", "android.intent.action.P3.down", "android.intent.action.MAP.down", "android.intent.action.P4.down",
                "com.ruggear.intent.action.PTT.CHANNEL.next", "com.ruggear.intent.action.PTT.CHANNEL.prev", "com.ruggear.intent.action.SOS", "com.dfl.a9.camdown", "com.dfl.a9.camup", "android.intent.action.SOS.down", "android.intent.action.SOS.longpress", "com.android.knob.add", "com.android.knob.sub", "com.android.extKey.voice.down", "com.android.extKey.one.down", "com.android.extKey.three.down", "com.dfl.knob", "com.kodiak.intent.action.KEYCODE_SOS",
                "com.dfl.knob",
                "unipro.hotkey.ptt.down", "unipro.hotkey.ptt.down", "unipro.hotkey.sos.down", "df.F2.keydown", "df.F2.keyup")
        val ECOM_INTENT_FILTERS = arrayOf("com.ecom.intent.action.PTT_BUTTON_DOWN", "com.ecom.intent.action.PTT_BUTTON_UP", "com.ecom.intent.action.SOS_BUTTON_DOWN", "com.ecom.intent.action.MULTI_BUTTON_UP", "com.ecom.intent.action.MULTI_BUTTON_DOWN")
        val SAMSUNG_INTENT_FILTERS = arrayOf("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY", "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY", "com.samsung.android.knox.intent.action.HARD_KEY_PRESS", "com.samsung.android.knox.intent.action.HARD_KEY_REPORT", "com.samsung.android.knox.intent.extra.KEY_CODE", "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE")

        const val TAG = "NorvivexService"

        // Command actions that handleCommand matches exactly; an action matching none of them
        // keeps the service sticky and does nothing else.
        const val ACTION_CONNECT = "tasstaclient.action.CONNECT"
        const val ACTION_DISCONNECT = "tasstaclient.action.DISCONNECT"
        const val ACTION_UPDATE = "tasstaclient.action.UPDATE"
        const val ACTION_LOGOUT = "tasstaclient.action.LOGOUT"
        const val ACTION_RECONNECT = "tasstaclient.action.RECONNECT"
        const val ACTION_RECONNECT_REST = "tasstaclient.action.RECONNECT_REST"
        const val ACTION_RECONNECT_BT_SCO = "tasstaclient.action.RECONNECT_BT_SCO"
        const val ACTION_RECONNECT_BT_COM = "tasstaclient.action.RECONNECT_BT_COM"
        const val ACTION_API_LOGIN = "com.norvivex.api.login"
        const val ACTION_API_CONFIGURE = "com.norvivex.api.configure"
        const val ACTION_API_LOGOUT = "com.norvivex.api.logout"

        const val EXTRA_HOST = "server"
        const val EXTRA_PORT = "port"
        const val EXTRA_USERNAME = "username"
        // Built at class load by Utils.generatePhrase rather than written as a literal, so it is
        // not a const. Senders and readers must use this field.
        val EXTRA_PASSWORD = Utils.generatePhrase(0)
        const val EXTRA_SAVE_USERPHRASE = "savePassword"
        const val EXTRA_AUTOSTART = "autostart"
        const val EXTRA_AUTOLOGIN = "autologin"
        const val EXTRA_USEALIAS = "usealias"
        const val EXTRA_PTT_MEDIA_BUTTON_ENABLED = "ptt.media.button.enabled"
        const val EXTRA_DIRECT_GROUP = "derictGroup"
    }
}
