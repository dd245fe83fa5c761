/*
 * Runs the login screen. It reads the current connection state from the service registry and goes
 * straight to the main screen when a session is already running. Otherwise it builds the form,
 * applies font size, text direction and lock-level visibility, and restores saved credentials.
 * Signing in may first request device-admin activation, then may run an update check, then opens
 * the permissions screen. When that screen returns, onActivityResult hashes the password if
 * configured, saves the credentials and sends a CONNECT intent to the background service, after
 * which this activity observes state changes and updateGui turns each state into an error text, a
 * return to logout or a move to the main screen. A 20-second timer kept in limitDisposer returns
 * the screen to logout if Connecting lasts too long.
 */
package com.norvivex.flex.app.main.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.symbol.emdk.EMDKResults
import com.norvivex.connectiongateway.retrofit.OnProgressDownloadListener
import com.norvivex.connectiongateway.retrofit.updates.LightUpdatesApiRepository
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.AboutActivity
import com.norvivex.flex.app.Preferences
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.app.main.AppVersionFormatterImpl
import com.norvivex.flex.app.main.FlexApplication
import com.norvivex.flex.app.main.PermissionsActivity
import com.norvivex.flex.app.main.custom_view.AnimatedSwitchButton
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.versionchecker.LightVersionManagerImpl
import com.norvivex.flex.features.versionchecker.ResourceHolderImpl
import com.norvivex.flex.features.versionchecker.VersionCheckerActivity
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexService
import com.norvivex.flex.service.hardware.samsung.SamsungDeviceAdminReceiver
import com.norvivex.flex.service.hardware.samsung.SamsungHardwareReceiver
import com.norvivex.flex.service.hardware.samsung.SamsungSideButtonIntentService
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.ConnectionUtils
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.zebra.ZebraBarcodeScaner
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.HashUtils
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.runOnMainThread

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

/**
 * Пользовательский интерфейс для логина.
 * Активность отображающая процесс логина и результат - ошибки.
 */
class LoginActivity : BaseActivity(), IConnectionObserver {

    /**
     * Latest connection state, written by onConnectionStateChanged and refreshed in onResume.
     */
    private var mState: IConnectionState? = null
    /**
     * Default shared preferences, assigned in onCreate. Members read it with safe calls and fall
     * back to defaults while it is still null.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Used as the fallback for the stored font_size in onCreate and in onResume, so both compare
     * against the same default. onCreate replaces this initial value with one chosen from the
     * screen size.
     */
    private var defFontSize = ServiceManagers.getApplicationContext().resources.getString(R.string.font_size_normal_value)
    /**
     * Font size the layout was built with. onResume compares the stored preference against it and
     * recreates the activity when they differ.
     */
    private var fontSize = ""
    /**
     * Created only on devices whose manufacturer string matches in onCreate. Lifecycle forwarding
     * uses ?. and does nothing when it is null.
     */
    private var zebraBarcodeScaner: ZebraBarcodeScaner? = null

    private val emergencyCallFeature = FeatureHelper(EmergencyCallFeature::class.java)
    /**
     * Holds the update-check subscription. It is disposed, not cleared, in onDestroy, so it cannot
     * take new subscriptions afterwards.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Holds at most one connect-timeout timer, because limitConnectingStateTimeout clears it
     * before adding. It is cleared on stop, back, destroy and when moving to the main screen, and
     * can be reused afterwards.
     */
    private val limitDisposer = CompositeDisposable()

    /**
     * Null means the preferences are not loaded yet. The setter ignores null values and missing
     * preferences, and commit writes synchronously, so the next read already sees the new mode.
     */
    private var localMode: Boolean?
        get() {
            if (preferences != null)
                return preferences!!.getBoolean(LOCAL_MODE, false)
            return null
        }
        set(value) {
            if (value != null) {
                if (preferences != null) {
                    preferences!!.edit()?.putBoolean(LOCAL_MODE, value)?.commit()
                }
            }
        }


    /**
     * Observer callback for state changes. The timeout is re-armed or cancelled on every report,
     * so the 20 seconds always count from the latest Connecting state, and the UI is updated
     * afterwards.
     */
    override fun onConnectionStateChanged(state: IConnectionState) {
        mState = state
        limitConnectingStateTimeout(state)
        updateGui(state)
    }

    /**
     * Starts the system device-admin request for the receiver class. The answer comes back in
     * onActivityResult under REQUEST_SAMSUNG_DEVICE_ADMIN, which then continues to permissionCheck
     * whatever the result code is.
     */
    private fun activateSamsungAdmin() {
        // The debug toast is posted through runOnMainThread, so it appears on the UI thread even
        // if this is called from elsewhere.
        if (SamsungHardwareReceiver.DEBUG) {
            runOnMainThread {
                Toast.makeText(this@LoginActivity, "REQUEST_SAMSUNG_DEVICE_ADMIN start", Toast.LENGTH_LONG).show()
            }
        }
        // These strings are the platform's DevicePolicyManager ACTION_ADD_DEVICE_ADMIN action and
        // EXTRA_DEVICE_ADMIN extra.
        val i = Intent("android.app.action.ADD_DEVICE_ADMIN")
        i.putExtra("android.app.extra.DEVICE_ADMIN", ComponentName(this, SamsungDeviceAdminReceiver::class.java))
        startActivityForResult(i, REQUEST_SAMSUNG_DEVICE_ADMIN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i("ReconnectLoop", "updateGui onCreate")

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The state is read before setContentView, so an active session can leave without
        // inflating the login layout.
        val connectionManager = ServiceManagers.get(ConnectionManager::class.java)
        val connectionState = connectionManager?.connectionState
        val state = connectionState?.state

        val channelManager = ServiceManagers.get(ChannelManager::class.java)
        // Channels are fetched only for Connecting, because that is the only state where their
        // presence decides the route below.
        val channels = if (state == IConnectionState.State.Connecting && channelManager != null) channelManager.channels else null

        // Examples: Connecting with three channels opens the main screen; Connecting with an empty
        // list stays here and shows progress; Dissconnected or Logout shows the form.
        if (state === IConnectionState.State.Synchronised ||
            state === IConnectionState.State.Connected ||
            state === IConnectionState.State.WaitingReconnect ||
            (state === IConnectionState.State.Connecting && channelManager != null && channels != null && !channels.isEmpty())) {
            toMainActivity()
            return
        }

        // This is a substring match on Build.MANUFACTURER. Other devices get no scanner.
        if (android.os.Build.MANUFACTURER.contains("Zebra Technologies")) {
            zebraBarcodeScaner = ZebraBarcodeScaner(this)
        }

        setContentView(R.layout.activity_login)

        // The observer is registered here only when a connection is already in progress. In the
        // other cases connectServer registers it. If the channel list is null, the observer is
        // registered but no progress is shown.
        if (state === IConnectionState.State.Connecting && channelManager != null) {
            ServiceManagers.registerObserver(this)
            val channels = channelManager.channels
            if (channels != null && channels.isEmpty()) {
                progressBarShow(true)
                updateGui(connectionState)
            }
        }

        if ("airsys".toLowerCase().startsWith("entel")
            || "airsys".toLowerCase().startsWith("basf")
            || "airsys".toLowerCase().startsWith("lyondellbasell")) {
            if("airsys".toLowerCase().startsWith("entel"))
                findViewById<TextView>(R.id.labelApplication)?.setText(resources.getString(R.string.name_application, getString(R.string.app_version_name).capitalize()))
            else
                findViewById<TextView>(R.id.labelApplication)?.setText(resources.getString(R.string.name_application, getString(R.string.app_version_name).toUpperCase()))
            findViewById<TextView>(R.id.labelApplication)?.visibility = findViewById<TextView>(R.id.about_version).visibility
        }

            if ("airsys".toLowerCase().startsWith("tasstasamsungtrial")) {
                findViewById<TextView>(R.id.labelApplication)?.setText(resources.getString(R.string.samsung_trial_version))
                findViewById<TextView>(R.id.labelApplication)?.visibility = findViewById<TextView>(R.id.about_version).visibility
            }

            // The QR button goes through the permissions screen with REQUEST_PERMISSIONS_LONG.
            // onActivityResult starts the scanner once all permissions are granted.
            findViewById<Button>(R.id.btn_qr).setOnClickListener {
                startConnect(REQUEST_PERMISSIONS_LONG)
            }

            findViewById<TextView>(R.id.about_version)?.let {
                it.typeface = NorvivexTypeface.REGULAR
            }
            findViewById<TextView>(R.id.about_version)?.let {
                it.text = getString(R.string.version_pattern, getString(R.string.version))
            }
            findViewById<TextView>(R.id.tv_connection_error)?.let {
                it.typeface = NorvivexTypeface.BOLD
            }
            findViewById<EditText>(R.id.etUser)?.typeface = NorvivexTypeface.LIGHT
            findViewById<EditText>(R.id.etPassword)?.typeface = NorvivexTypeface.LIGHT

            // In right-to-left layouts the credential fields are aligned to END, so the text
            // starts on the reading side.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isRTL(this)) {
                findViewById<EditText>(R.id.etPassword)?.let {
                    it.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                   }

                findViewById<EditText>(R.id.etUser)?.let {
                    it.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                }
            }
            findViewById<EditText>(R.id.etDirectGroup)?.typeface = NorvivexTypeface.LIGHT

            findViewById<ImageView>(R.id.ll_top_logo)?.setOnClickListener {
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
            }
            findViewById<Button>(R.id.btn_settings)?.setOnClickListener {
                startActivity(Intent(this@LoginActivity, Preferences::class.java))
            }
            findViewById<Button>(R.id.btnSignIn)?.typeface = NorvivexTypeface.BOLD
            // If the OS build needs the key setup, device-admin activation comes first. Its result
            // then leads to permissionCheck, so both paths end in the same check.
            findViewById<Button>(R.id.btnSignIn)?.setOnClickListener {
                if (SamsungSideButtonIntentService.osBuildСorrespondsKeyRequired()) {
                    activateSamsungAdmin()
                } else {
                    permissionCheck(REQUEST_PERMISSIONS)
                }
            }

            // Автовход только при первом запуске или запуске с ярлыка
            if (intent.getBooleanExtra(FIRST_START, false) ||
                intent.action == Intent.ACTION_MAIN) {
                // Auto-login skips the update check and goes straight to the permissions screen.
                // Every other launch calls logout(), which sends LOGOUT to the service, so
                // returning to this screen never leaves a session running.
                if (Settings(this@LoginActivity).autoLogin()) {
                    startConnect(REQUEST_PERMISSIONS)
                } else {
                    logout()
                }
            } else {
                logout()
            }

            // The local copy shadows the property, so preferences are read once. A null value
            // leaves the switch in its layout default.
            val localMode = this.localMode
            if (localMode != null) {
                findViewById<AnimatedSwitchButton>(R.id.btnMode).setSwitched(localMode)
            }
            // Each switch change is saved to preferences and swaps the password field for the
            // group field. Local mode hides the password with INVISIBLE, so the layout keeps its
            // space.
            findViewById<AnimatedSwitchButton>(R.id.btnMode).switched.subscribe { mode ->
                this.localMode = mode
                if (mode) {
                    findViewById<EditText>(R.id.etPassword)?.visibility = View.INVISIBLE
                    findViewById<EditText>(R.id.etDirectGroup)?.let { it.visibility = View.VISIBLE }
                    findViewById<TextView>(R.id.labelPassword)?.text = getString(R.string.group)
                    findViewById<Button>(R.id.btnModeSmall).background = resources.getDrawable(R.drawable.selector_action_mode_local)
                } else {
                    findViewById<EditText>(R.id.etPassword)?.let {  it.visibility = View.VISIBLE }
                    findViewById<EditText>(R.id.etDirectGroup)?.let {  it.visibility = View.INVISIBLE }
                    findViewById<TextView>(R.id.labelPassword)?.text = getString(R.string.password)
                    findViewById<Button>(R.id.btnModeSmall).background = resources.getDrawable(R.drawable.selector_action_mode_server)
                }
            }
            // The compact button flips the mode. localMode == false is true in server mode, so it
            // switches to local; a null mode also yields false.
            findViewById<Button>(R.id.btnModeSmall)?.setOnClickListener {
                findViewById<AnimatedSwitchButton>(R.id.btnMode).setSwitched(this.localMode == false)
            }

            val fontSizeNormal = getString(R.string.font_size_normal_value)
            val fontSizeLarge = getString(R.string.font_size_large_value)
            val fontSizeExtraLarge = getString(R.string.font_size_extra_large_value)
            val fontSizeLargest = getString(R.string.font_size_largest_value)

            // Very small screens default to extra large text, unless the
            // very-small-portrait-no-touch check also holds.
            defFontSize = if (Utils.isVerySmallScreen(this@LoginActivity) && !Utils.isVerySmallPortNotouchScreen(this@LoginActivity)) {
                fontSizeExtraLarge
            } else {
                fontSizeNormal
            }

            // The stored value wins over the default. Example: if the stored value equals the
            // large value, all three fields get 24 sp. Normal or unknown values keep the layout
            // sizes.
            fontSize = preferences?.getString("font_size", defFontSize) ?: defFontSize
            if (fontSize == fontSizeLarge) {
                findViewById<EditText>(R.id.etUser)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.toFloat())
                findViewById<EditText>(R.id.etPassword)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.toFloat())
                findViewById<EditText>(R.id.etDirectGroup)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.toFloat())
            } else if (fontSize == fontSizeExtraLarge) {
                findViewById<EditText>(R.id.etUser)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.toFloat())
                findViewById<EditText>(R.id.etPassword)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.toFloat())
                findViewById<EditText>(R.id.etDirectGroup)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.toFloat())
            }  else if (fontSize == fontSizeLargest) {
                findViewById<EditText>(R.id.etUser)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48.toFloat())
                findViewById<EditText>(R.id.etPassword)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48.toFloat())
                findViewById<EditText>(R.id.etDirectGroup)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48.toFloat())
            }

            // Arms the timeout when the activity is created while a connection is already
            // Connecting.
            limitConnectingStateTimeout(connectionState)
    }

    /**
     * Logs every supported protocol. A toast is shown only when TLSv1.2 is missing and the app
     * component asks for the newer TLS. If there is no default SSL context, nothing happens.
     */
    private fun checkTLSversion() {
        try {
            val parameters = SSLContext.getDefault().supportedSSLParameters
            parameters.protocols.forEach {
                Log.d("CHECKTLS", "protocol $it")
            }
            if (!parameters.protocols.contains("TLSv1.2") && FlexApplication.component.isNewTlsVersion) {
                Toast.makeText(this, R.string.device_not_support_newtls, Toast.LENGTH_LONG).show()
                Log.d("CHECKTLS", "device not support TLS 1.1. and 1.2 protocol")
            }
        } catch (e: NoSuchAlgorithmException) {
            // Нет SSL-контекста по умолчанию: проверка пропускается
        }
    }

    /**
     * Back leaves the app entirely: it cancels the timer, logs out, stops the background service
     * and finishes every activity in this task affinity.
     */
    override fun onBackPressed() {
        limitDisposer.clear()
        toLogout()
        stopService(Intent(this, NorvivexService::class.java))
        finishAffinity()
    }

    /**
     * Requires API 17, where Configuration.layoutDirection was added. Older devices are treated as
     * left-to-right.
     */
    fun isRTL(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Observer, timer, update check and scanner are released before super.onDestroy, so no
     * callback reaches a destroyed activity.
     */
    override fun onDestroy() {
        ServiceManagers.unregisterObserver(this)
        limitDisposer.clear()
        compositeDisposable.dispose()
        zebraBarcodeScaner?.onDestroy()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The device-admin result code is passed on to license activation. The flow then continues
        // to the permission check, whether or not admin was granted.
        if (requestCode == REQUEST_SAMSUNG_DEVICE_ADMIN) {
            SamsungHardwareReceiver.activateSamsungLicense(this, resultCode)
            permissionCheck(REQUEST_PERMISSIONS)
        } else if (requestCode == REQUEST_PERMISSIONS && PermissionsActivity.checkPermissions(this) == null) {

                // This branch is reached only when the credential flow returned and
                // PermissionsActivity.checkPermissions reports nothing missing (null).
                val userName = findViewById<EditText>(R.id.etUser).text.toString()
                val password = findViewById<EditText>(R.id.etPassword).text.toString()
                val group = findViewById<EditText>(R.id.etDirectGroup).text.toString()

                val settings = Settings(this)

                // With hashing on, an empty field reuses the stored hash, so saved logins work
                // without retyping, while a typed password is replaced by its SHA-1. With hashing
                // off, the plain password is sent.
                var hashpwd = password
                if (HashUtils.useHash()) {
                    hashpwd = if (password.isEmpty()) {
                        settings.getHashpassword()
                    } else {
                        HashUtils.getSha1Hash(password)
                    }
                }

                // The typed password is saved as entered, next to its hash. An empty field
                // therefore clears the saved plain password but keeps the old hash.
                settings.setUserName(userName)
                settings.setPassword(password)
                settings.setHashpassword(hashpwd)

                // The group is saved only in local mode. In server mode it is still passed to
                // connectServer but not stored.
                if (localMode == true && preferences != null) {
                    preferences!!.edit()?.putString("group", group)?.commit()
                }
                connectServer(userName, hashpwd, group)
                progressBarShow(true)
        } else {
                // This branch also catches every other request code, including QR permission
                // results and scanner results, so the progress bar is hidden for them too. The
                // permission dialog appears only on Android 6.0 and later when permissions are
                // still missing.
                if (resultCode != RESULT_OK && PermissionsActivity.checkPermissions(this) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val dl = DialogPermissionFragment()
                    dl.show(supportFragmentManager, "DialogPermissionFragment")
                }
                progressBarShow(false)
        }

        // Starts the scanner only after the QR permissions flow has confirmed that nothing is
        // missing. The scan comes back later through the parse step below.
        if (requestCode == REQUEST_PERMISSIONS_LONG) {
            if (PermissionsActivity.checkPermissions(this) == null) {
                qrLogin()
            }
        }

        // Cancelled or failed results stop here, so the scanner parse only sees RESULT_OK.
        if (resultCode != RESULT_OK) {
            return
        }

        // IntentIntegrator.parseActivityResult returns null for request codes other than its own
        // scan code, so permission results never reach scannerResult.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if(result != null){
            val scanResult = result.contents
            scannerResult(scanResult)
        }
    }

    /**
     * Connects only from Dissconnected or Logout. Any other state, or a missing ConnectionManager,
     * makes this a no-op, so repeated taps do not start a second connection. The observer is
     * removed while the state machine is stopped, so the reset's own state reports never reach
     * updateGui.
     */
    private fun connectServer(username: String, hashpwd: String, groupString: String) {
        val connectionManager = ServiceManagers.get(ConnectionManager::class.java)
        connectionManager?.let {
            if (it.connectionState.state != IConnectionState.State.Dissconnected
                && it.connectionState.state != IConnectionState.State.Logout) return
            ServiceManagers.unregisterObserver(this)
            ServiceManagers.get(ConnectionManager::class.java)!!.stopMachine()
            ServiceManagers.registerObserver(this)

            val intent = Intent(this, NorvivexService::class.java)
            intent.action = "tasstaclient.action.CONNECT"
            intent.putExtra("username", username)
            intent.putExtra(NorvivexService.EXTRA_PASSWORD, hashpwd)
            intent.putExtra("derictGroup", groupString)
            // The service performs the login. This activity follows progress only through
            // onConnectionStateChanged.
            Utils.startService(this, intent)
        }
    }

    override fun onPause() {
        zebraBarcodeScaner?.onPause()
        super.onPause()
    }

    /**
     * When the font preference changed elsewhere (for example in Preferences), the activity is
     * rebuilt. super.onResume must still run before returning, because the framework rejects an
     * onResume that skips it.
     */
    override fun onResume() {
        val currentFontSize = preferences?.getString("font_size", defFontSize) ?: defFontSize

        if (fontSize != currentFontSize) {
            fontSize = currentFontSize
            super.onResume()
            recreate()
            return
        }

        mState = ServiceManagers.get(ConnectionManager::class.java)?.connectionState

        setUserAndPassword()

        // If the target package is installed, its service class is started through a restricted
        // package context. A missing class or package is only logged.
        if(isPackageExisted("com.dfl.ptt")!=null){
            try {
                val c = Class.forName("com.dfl.ptt.PttService")
                val otherContext = createPackageContext("com.dfl.ptt", Context.CONTEXT_RESTRICTED)
                val intent = Intent(otherContext, c)
                Utils.startService(this, intent)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        // Lock levels, with "1" as default: "2" hides settings; "1" shows everything; "0" hides
        // settings, QR and mode controls and disables the user and password fields. Any other
        // value keeps the current visibility. Very small screens use the compact mode button in
        // place of the switch.
        val lock = preferences?.getString("lock", "1")

        lock?.let {
            when (it) {
                "2" -> {
                    findViewById<Button>(R.id.btn_settings).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.btn_qr).visibility = View.VISIBLE
                    findViewById<AnimatedSwitchButton>(R.id.btnMode).visibility = if (Utils.isVerySmallScreen(this)) View.GONE else View.VISIBLE
                    findViewById<Button>(R.id.btnModeSmall).visibility = if (Utils.isVerySmallScreen(this)) View.VISIBLE else View.GONE
                    findViewById<EditText>(R.id.etUser).isEnabled = true
                    findViewById<EditText>(R.id.etPassword).isEnabled = true
                }
                "1" -> {
                    findViewById<Button>(R.id.btn_settings).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_qr).visibility = View.VISIBLE
                    findViewById<AnimatedSwitchButton>(R.id.btnMode).visibility = if (Utils.isVerySmallScreen(this)) View.GONE else View.VISIBLE
                    findViewById<Button>(R.id.btnModeSmall).visibility = if (Utils.isVerySmallScreen(this)) View.VISIBLE else View.GONE
                    findViewById<EditText>(R.id.etUser).isEnabled = true
                    findViewById<EditText>(R.id.etPassword).isEnabled = true
                }
                "0" -> {
                    findViewById<Button>(R.id.btn_settings).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.btn_qr).visibility = View.INVISIBLE
                    findViewById<AnimatedSwitchButton>(R.id.btnMode).visibility = if (Utils.isVerySmallScreen(this)) View.GONE else View.INVISIBLE
                    findViewById<Button>(R.id.btnModeSmall).visibility = if (Utils.isVerySmallScreen(this)) View.INVISIBLE else View.GONE
                    findViewById<EditText>(R.id.etUser).isEnabled = false
                    findViewById<EditText>(R.id.etPassword).isEnabled = false
                }
            }
        }

        if("airsys".toLowerCase().startsWith("ptt100")){
            findViewById<AnimatedSwitchButton>(R.id.btnMode).visibility = View.GONE
            findViewById<Button>(R.id.btnModeSmall).visibility = View.GONE
        }

        // super.onResume runs after all views are configured, and it is reached only when no
        // recreate took place.
        super.onResume()

        zebraBarcodeScaner?.onResume()
        // The stored orientation is a string holding an ActivityInfo constant and is parsed to
        // Int. Without preferences, the screen falls back to portrait.
        requestedOrientation = preferences?.getString("select_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.toString())?.toInt()
            ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // отрисовать диалоги
        if (Settings(this).isAskSavePassword() && !DialogAllowSavePasswordFragment.isShown) {
            // The static isShown flags stop a second copy from being added when onResume runs
            // again while the dialog is still open.
            val dl = DialogAllowSavePasswordFragment()
            dl.show(supportFragmentManager, "DialogAllowSavePasswordFragment")
        }
        if (Settings(this).isAskAllowLog && !DialogAllowStatisticsFragment.isShown) {
            val dl = DialogAllowStatisticsFragment()
            dl.show(supportFragmentManager, "DialogAllowStatisticsFragment")
        }
        checkTLSversion()
    }

    /**
     * Cancels the pending timeout, so logout cannot fire while the screen is stopped. It is armed
     * again only by a later Connecting report or by onCreate.
     */
    override fun onStop() {
        limitDisposer.clear()
        super.onStop()
    }

    /**
     * Scans the whole installed-application list linearly and returns the first entry whose
     * package name matches exactly, or null.
     */
    fun isPackageExisted(targetPackage: String): ApplicationInfo? {
        val pm = packageManager
        val apps = pm.getInstalledApplications(0)
        for (info in apps) {
            if (info.packageName == targetPackage)
                return info
        }
        return null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Инфлейт меню; это добавляет пункты в кнопку действия, если она доступна.
        val inflater = menuInflater
        inflater.inflate(R.menu.login_menu, menu)
        return true
    }

    /**
     * The QR menu item opens the scanner directly, without the permissions screen that the QR
     * button goes through.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Пункты действий с обработкой нажатий на кнопку App Bar.
        @Suppress("WHEN_WITHOUT_ELSE")
        when (item.itemId) {
            R.id.qr_login ->{
               qrLogin()
                return true
            }
        }

        // Остальные пункты обрабатывает базовый класс
        return super.onOptionsItemSelected(item)
    }

    /**
     * Example: Connecting at t=0 schedules the timer for t=20 s. Another Connecting report at t=5
     * clears it and re-arms it for t=25 s. Connected at t=8 clears it. When the timer fires, the
     * result is delivered on the main thread, and the screen logs out and shows the not-reachable
     * error.
     */
    private fun limitConnectingStateTimeout(state: IConnectionState?) {
        if (state?.state == IConnectionState.State.Connecting) {
            limitDisposer.clear()
            val disposable = Observable.timer(20, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    toLogout()
                    findViewById<TextView>(R.id.tv_connection_error)?.setText(R.string.connect_error_server_not_reachable)
                }
            limitDisposer.add(disposable)
        } else {
            limitDisposer.clear()
        }
    }

    /**
     * Opens the barcode scanner with orientation unlocked. The decoded text arrives through
     * onActivityResult and then scannerResult.
     */
    private fun qrLogin(){
        IntentIntegrator(this)
            .setOrientationLocked(false)
            .initiateScan()
    }

    /**
     * Clears a deferred emergency type, closes all dialogs and sets SensorCheckLoginFlag, so the
     * next successful login triggers the sensor check. It then sends LOGOUT to the service; apply
     * writes the flag asynchronously.
     */
    private fun logout() {
        emergencyCallFeature.use { it.clearDeferredEmergencyType() }
        // Отменить все диалоги
        ServiceManagers.get(IFlexDialogManager::class.java)?.removeAllDialogs()

        preferences?.edit()?.putBoolean("SensorCheckLoginFlag", true)?.apply()
        val intent = Intent(this, NorvivexService::class.java)
        intent.action = "tasstaclient.action.LOGOUT"
        Utils.startService(this, intent)
    }

    /** Откат к экрану логина. */
    private fun toLogout() {
        // After this, state changes no longer reach updateGui until connectServer or onCreate
        // registers the observer again.
        progressBarShow(false)
        logout()
        ServiceManagers.unregisterObserver(this)
    }

    /**
     * Обновить интерфейс в соответствии со статусом логина.
     */
    private fun updateGui(s: IConnectionState?) {

        Log.i("ReconnectLoop", "updateGui ${s?.state} - ${s?.reason}")
        // The previous error is cleared first, so a state with no message leaves the label empty.
        findViewById<TextView>(R.id.tv_connection_error)?.let {
            it.text = ""
        }

        // Example: Logout or WaitingReconnect with any reason other than ConnectionLost, or
        // Dissconnected/ConnectionLost with a real reason, shows the error and logs out.
        // ConnectionLost or WaitingReconnect with reason ConnectionLost is excluded here and
        // handled by the next branch. A null state fails every test.
        if ((s?.state === IConnectionState.State.Logout ||
                s?.state === IConnectionState.State.WaitingReconnect ||
            ((s?.state === IConnectionState.State.Dissconnected || s?.state === IConnectionState.State.ConnectionLost) && s?.reason != IConnectionState.Reason.NoReason)) &&
            !((s?.state === IConnectionState.State.ConnectionLost ||
                s?.state === IConnectionState.State.WaitingReconnect) &&
                s?.reason === IConnectionState.Reason.ConnectionLost)) {
            // NoReason only arrives here for Logout or WaitingReconnect, since the other two
            // states require a reason. It is shown as the no-internet message.
            val error = if (s!!.reason == IConnectionState.Reason.NoReason) {
                IConnectionState.Reason.NoInternetConnection
            } else {
                s.reason
            }
            findViewById<TextView>(R.id.tv_connection_error)?.let {
                it.setText(ConnectionUtils.getReasonResId(error))
            }
            toLogout()
            return
        }
        // A lost connection caused by ConnectionLost only shows the message. The observer stays
        // registered, so a later reconnect can still reach Synchronised.
        if((s?.state === IConnectionState.State.ConnectionLost ||
                        s?.state === IConnectionState.State.WaitingReconnect) &&
                s?.reason === IConnectionState.Reason.ConnectionLost) {
            findViewById<TextView>(R.id.tv_connection_error)?.let {
                it.setText(ConnectionUtils.getReasonResId(s!!.reason))
            }
            return
        }

        if (s?.state === IConnectionState.State.Synchronised) {
            toMainActivity()
            return
        } else if (s?.state === IConnectionState.State.Dissconnected) {
            toLogout()
            return
        } else if (s?.state === IConnectionState.State.Connecting || s?.state === IConnectionState.State.Connected) {
            progressBarShow(true)
        }
        // Redundant mode disables and greys out the sign-in button. progressBarShow changes only
        // clickability, so it does not undo this.
        val isRedundant = preferences?.getBoolean("redundant", false) ?: false
        if (isRedundant) {
            findViewById<Button>(R.id.btnSignIn)?.let {
                it.isEnabled = false
            }
            findViewById<Button>(R.id.btnSignIn)?.let {
                it.setTextColor(resources.getColor(R.color.gray_6))
            }
            Log.e("LA", "place 1: ")
        } else if (s?.state === IConnectionState.State.Synchronised) {
            toMainActivity()
        }
    }

    /** Перейти на главный экран. */
    private fun toMainActivity() {
        // The timer is cleared first, so a pending timeout cannot log out after the main screen
        // has opened.
        limitDisposer.clear()
        // The current login flag becomes the sensor-check extra, and then both flags are reset.
        // The check therefore runs once after each logout-to-login cycle.
        val sensorCheck = preferences?.getBoolean("SensorCheckLoginFlag", true)
        preferences?.edit()?.putBoolean("SensorCheckLaterFlag", false)?.apply()
        preferences?.edit()?.putBoolean("SensorCheckLoginFlag", false)?.apply()
        val intent = Intent(this, MainDrawerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(SensorCheckFeature.EXTRA_SENSOR_CHECK_TRIGGER, sensorCheck)
        startActivity(intent)
        ServiceManagers.unregisterObserver(this)
        Log.i("ReconnectLoop", "updateGui toMainActivity UNREGISTEROBSERVER")

        // A broadcast with this action string announces the successful login before this screen
        // finishes.
        val sendBroadcast = Intent()
        sendBroadcast.action = "com.dfl.login"
        this.sendBroadcast(sendBroadcast)
        finish()
    }

    /**
     * Clears the error and shows progress. Auto-login, or having neither a server nor a service
     * URL, skips the update check. Otherwise the latest version is fetched: first == true leaves
     * through onBackPressed and opens the version checker, while false or an error continues to
     * the permissions screen.
     */
    private fun permissionCheck(requestCode: Int) {
        // сброс ошибки
        findViewById<TextView>(R.id.tv_connection_error)?.let {
            it.text = null
        }
        progressBarShow(true)

        val settings = Settings(applicationContext)
        if (settings.autoLogin()) {
            startConnect(requestCode)
            return
        }

        val settingsServer = settings.getServer()
        val settingsServiceUrl = settings.getServiceUrl()
        if (settingsServer.isEmpty() && settingsServiceUrl.isEmpty()) {
            startConnect(requestCode)
            return
        }

        @Suppress("DEPRECATION")
        compositeDisposable.add(
                LightVersionManagerImpl(ResourceHolderImpl(applicationContext),
                    LightUpdatesApiRepository(settingsServiceUrl, object : OnProgressDownloadListener {
                        // Download progress comes in as a percentage and is written straight to
                        // the login progress bar.
                        override fun onProgressDownloadUpdate(percent: Int) {
                            val progressBar = findViewById<ProgressBar>(R.id.loginProgressBar)
                            progressBar.progress = percent
                        }
                    }),
                    AppVersionFormatterImpl())
                        .getLastVersion()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { _ ->
                            findViewById<ProgressBar>(R.id.loginProgressBar)?.visibility = View.VISIBLE
                        }
                        .doOnTerminate {
                            // Hides the bar when the check ends, either way, before the next step
                            // starts.
                            findViewById<ProgressBar>(R.id.loginProgressBar)?.visibility = View.GONE
                        }
                        .subscribe({
                            if (it.first) {
                                onBackPressed()
                                VersionCheckerActivity.show(applicationContext)
                            } else {
                                startConnect(requestCode)
                            }
                        }, {
                            // The failure is passed to CrashSilentHandler, and login still goes
                            // ahead, so a broken update endpoint does not block sign-in.
                            CrashSilentHandler(it)
                            startConnect(requestCode)
                        })
        )
    }

    /**
     * The request code decides what onActivityResult does next: REQUEST_PERMISSIONS sends
     * credentials, REQUEST_PERMISSIONS_LONG starts the QR scan.
     */
    private fun startConnect(requestCode: Int) {
        val permissionsIntent = Intent(this, PermissionsActivity::class.java)
        startActivityForResult(permissionsIntent, requestCode)
    }

    /**
     * Only clickability of the sign-in button is toggled. All three input fields are disabled
     * while connecting and enabled again afterwards.
     */
    private fun progressBarShow(connecting: Boolean) {
        findViewById<Button>(R.id.btnSignIn)?.let {
            it.isClickable = !connecting
        }
        findViewById<ProgressBar>(R.id.loginProgressBar)?.visibility = if (connecting) View.VISIBLE else View.GONE

        if (connecting) {
            findViewById<EditText>(R.id.etUser).isEnabled = false
            findViewById<EditText>(R.id.etPassword).isEnabled = false
            findViewById<EditText>(R.id.etDirectGroup).isEnabled = false
        } else {
            findViewById<EditText>(R.id.etUser).isEnabled = true
            findViewById<EditText>(R.id.etPassword).isEnabled = true
            findViewById<EditText>(R.id.etDirectGroup).isEnabled = true
        }
    }

    fun onScannerError(results: EMDKResults){
        // Uses the scanner's TAG, which is null when no scanner exists.
        Log.e(zebraBarcodeScaner?.TAG, results.statusString)
    }

    fun scannerResult(scanResult: String){
        // Example: "x:alice:secret:host:5000" splits into five parts. Part 0 is ignored;
        // user=alice, password=secret, server=host, port=5000. Trailing empty parts are dropped,
        // so "a:b:c:d:e::" also gives five.
        val result = Regex(":").split(scanResult).dropLastWhile { it.isEmpty() }.toTypedArray()
        if(result.size>4){
            val lock = preferences?.getString("lock", "0")
            // Server and port are written for every lock value except "2". The "0" default here
            // and the "1" used elsewhere lead to the same result.
            val disableServer = lock!="2"
            val settings = Settings(this)
                settings.setUserName(result[1])
                // With hashing on, the scanned secret is stored as the hash and the plain password
                // is emptied; with hashing off, it is the other way round.
                settings.setPassword(if (!HashUtils.useHash()) result[2] else "")
                settings.setHashpassword(if (HashUtils.useHash()) result[2] else "")
                if (disableServer){
                    settings.setServer(result[3])
                    settings.setPort(result[4])
                }
                // A connection starts only with hashing on, using an empty group. Otherwise the
                // scan only saves settings.
                if(HashUtils.useHash()) {
                    connectServer(result[1],result[2],"")
                    progressBarShow(true)
                }
        }else{
            Toast.makeText(this, R.string.main_qr_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Skipped when redundant is true, and also when preferences are null, since null == false is
     * false.
     */
    fun setUserAndPassword() {
        if (preferences?.getBoolean("redundant", false) == false) {
            val settings = Settings(this)
            findViewById<EditText>(R.id.etUser)?.let {
                it.setText(settings.getUserName())
            }
            findViewById<EditText>(R.id.etPassword)?.let {
                it.setText(settings.getPassword())
            }
            findViewById<EditText>(R.id.etDirectGroup)?.let {
                it.setText(settings.getLocalGroup())
            }
        }
    }

    companion object {

        const val FIRST_START = "FIRST_START"
        /**
         * The request codes 0x06, 0x07 and 0x08 differ, which is how onActivityResult tells the
         * three flows apart.
         */
        const val REQUEST_SAMSUNG_DEVICE_ADMIN = 0x08

        val TAG = LoginActivity::class.java.simpleName

        @JvmField
        var REQUEST_PERMISSIONS = 0x06
        @JvmField
        var REQUEST_PERMISSIONS_LONG = 0x07

        /** Режим работы клиента "Сервер" или "Локальная группа". */
        @JvmField
        var LOCAL_MODE = "local"

        /**
         * NEW_TASK lets a non-activity context start this screen. CLEAR_TOP with SINGLE_TOP reuses
         * an existing instance, which receives the intent through onNewIntent, and onCreate does
         * not run again.
         */
        @JvmStatic
        fun show(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        @JvmStatic
        fun firstShow(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // onCreate reads FIRST_START to allow auto-login. An existing instance reused by these
            // flags does not reach that check.
            intent.putExtra(FIRST_START, true)
            context.startActivity(intent)
        }
    }
}
