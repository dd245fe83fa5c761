/*
 * Hosts the app's main screen: a navigation drawer, a toolbar with a custom title view, a content
 * area, a PTT area and optional hot buttons. A view model pushes MainDrawerState objects, and
 * setState swaps the content and PTT fragments from them; other streams drive the lone worker
 * icon, the title override and one-off actions. Key events reach the PTT hardware helper first,
 * after a check for one device build. Broadcasts sent by the companion functions open, close or
 * toggle the drawer, go back from the user list and open it, but only while an instance sits
 * between onCreate and onDestroy. onResume also applies the screen-lock preference and reopens
 * call screens that fit the current SIP state.
 */
package com.norvivex.flex.app.main.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.norvivex.flex.LoginConstants
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.BigPttFragment
import com.norvivex.flex.app.PowerWakeLockFragment
import com.norvivex.flex.app.PttFragment
import com.norvivex.flex.app.NorvivexTitle
import com.norvivex.flex.app.main.CurentChannelTitle
import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.app.main.Warnings
import com.norvivex.flex.app.main.presenters.MainDrawerPresenter
import com.norvivex.flex.app.main.presenters.MainDrawerState
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.OnBackClickListener
import com.norvivex.flex.features.SMHelpers
import com.norvivex.flex.features.emc.view.TaskListFragment
import com.norvivex.flex.features.emergency.view.CallEmergencyFragment
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachineImpl
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.features.hot_buttons.HotButtonsInteractor
import com.norvivex.flex.features.hot_buttons.view.HotButtonsFragment
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature
import com.norvivex.flex.features.lone_worker.view.LoneWorkerFragment
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.ShortcutsView
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.ptv_norvivex.sip.TTPtvStateMachine
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.user_list.UserListFeature
import com.norvivex.flex.features.user_list.view.UserListFragment
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.features.video_call_norvivex.sip.TTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.HardwarePtt
import com.norvivex.flex.service.hardware.kirisun.KirisunHardwareReceiver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.tts.TtsManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.add

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

class MainDrawerActivity : 
    BaseActivity(), IMainDrawer, LoginConstants,
    OnActionCallback, NorvivexTitle.TitleUpdateListener, IFragmentPopper, ILwpIconState {

    /**
     * Default shared preferences, assigned in onCreate; they supply "font_size", "screen_app_lock"
     * and the "redundant" flag written in onStart.
     */
    private var preferences: SharedPreferences? = null

    private lateinit var mNavigationDrawerFragment: NavigationDrawerFragment


    /**
     * Scoped to this activity through ViewModelProviders, so the same presenter instance outlives
     * configuration changes and the recreate() call in onResume.
     */
    val viewModel by lazy {ViewModelProviders.of(this).get(MainDrawerPresenter::class.java)}

    /**
     * True only between the end of onResume and onPause; back presses, drawer actions and
     * clearBackStack are ignored while it is false.
     */
    private var mResumed: Boolean = false

    /**
     * Own title object, registered with ServiceManagers only while resumed and handed to
     * onTitleChange each time the options menu is built.
     */
    private var mOwnTitle = CurentChannelTitle()
    private var mTitle : NorvivexTitle? = null

    /**
     * Setting this needs the layout in place, because the setter looks up vSplitter and the !!
     * throws before setContentView has run; the drawable level becomes 1 for true and 0 for false.
     */
    override var splitter: Boolean = false
        set(value) {
            field = value
            val vSplitter = findViewById<View>(R.id.vSplitter)
            vSplitter!!.background.level = if (value) 1 else 0
        }

    /**
     * When true, titleUpdated shows the license error string in place of the channel title.
     */
    private var overrideTitleWithLicenseError: Boolean = false

    private var mOnBackClickListener: OnBackClickListener? = null

    private val broadcastReceiver = MainDrawerBroadcastReceiver()
    private val hardwarePtt =HardwarePtt()


    /**
     * Last lone worker state received; 0 hides the icon unless the emergency call screen is
     * visible, and the value is saved and restored with the instance state.
     */
    private var lwpState:Int = 0

    private lateinit var channelNameTextView:TextView
    private lateinit var lwpStateImageView:ImageView
    var warnings: Warnings? = null
        private set

    private val loneWorkerFeature = FeatureHelper(LoneWorkerFeature::class.java)
    private val userListFeature = FeatureHelper(UserListFeature::class.java)
    private val disposables = CompositeDisposable()

    /**
     * Read from the application context when the object is built, then replaced in onCreate by the
     * screen-dependent default.
     */
    private var defFontSize: String = ServiceManagers.getApplicationContext().resources.getString(R.string.font_size_normal_value)
    private var fontSize: String = ""

    /**
     * Uses INVISIBLE rather than GONE, so the toolbar keeps its space in the layout while hidden.
     */
    fun toolbarVisibility(visibility: Boolean) {
        findViewById<Toolbar>(R.id.id_toolbar)?.let {
            it.visibility = if(visibility) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun setOnBackClickListener(onBackClickListener: OnBackClickListener?) {
        mOnBackClickListener = onBackClickListener
    }

    /**
     * The callback does not receive the returned data; it gets a new Intent carrying the URI
     * stored by startActivityForResult, and it is skipped when no callback was stored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.actResult?.run {
            onActivityResult(
                this@MainDrawerActivity,
                requestCode,
                resultCode,
                Intent().setData(viewModel.actUri))
        }
    }

    /**
     * Stores the request URI and callback in the view model rather than in this object, so
     * onActivityResult can still reach them if the activity was recreated while the other activity
     * was open.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, actResult: ActivityResult) {
        viewModel.actUri = intent.data
        viewModel.actResult = actResult
        super.startActivityForResult(intent, requestCode)
    }

    /**
     * Rebuilds the screen for a state from the debounced stream subscribed in onCreate. A null
     * current action is the initial state: the bottom fragment fills the content area and a
     * separate PTT fragment is attached only when that fragment is not BigPttFragment. For any
     * other action its fragment descriptor picks the content class, arguments, side PTT mode and
     * full screen flag, and an action without a fragment leaves the screen as it is. The lone
     * worker icon is refreshed in every case, but the keyboard is hidden only on the non-initial
     * path.
     */
    override fun setState(state: MainDrawerState) {
        val myNorvivexEnabled = ServiceManagers.get(FeatureManager::class.java)
            ?.isFeatureEnabled(MyNorvivexFeature::class.java) ?: false
        val replacePtt =
            ServiceManagers.get(UserManager::class.java)?.currentUser?.getBooleanConfig("repptt")?:false


        // Example: with the feature enabled and the user's "repptt" config true, ShortcutsView
        // goes to the content area; if either is false or unknown, BigPttFragment does.
        val bottomFragment = if (myNorvivexEnabled && replacePtt) {
            Fragment.instantiate(this, ShortcutsView::class.java.name)
        } else {
            Fragment.instantiate(this, BigPttFragment::class.java.name)
        }
        try {
            val action = state.currentAction
            // null = initialState
            if (action == null) {
                // setting big button on first fragment
                supportFragmentManager.beginTransaction().run {
                    replace(com.norvivex.flex.airsys.R.id.frmContent, bottomFragment)
                    // commitNow throws IllegalStateException once the state has been saved, so the
                    // same transaction falls back to commitAllowingStateLoss.
                    try {
                        commitNow()
                    } catch (e: IllegalStateException) {
                        commitAllowingStateLoss()
                    }
                }
                setPttBottom(attach = bottomFragment !is BigPttFragment, sidePttMode = false)
                return
            } else {
                action.fragment?.run {
                    supportFragmentManager.beginTransaction().run {
                        // Side PTT and the bottom PTT fragment are both turned off on very small
                        // screens, and the PTT fragment is left out for full screen fragments.
                        val vSidePttMode = isSidePttMode() && !Utils.isVerySmallScreen(this@MainDrawerActivity)
                        setPttBottom(!Utils.isVerySmallScreen(this@MainDrawerActivity) && !fullScreen(), vSidePttMode)
                        val contentFragment = Fragment.instantiate(this@MainDrawerActivity, clazz, args)
                        replace(com.norvivex.flex.airsys.R.id.frmContent, contentFragment)
                        try {
                            commitNow()
                        } catch (e: IllegalStateException) {
                            commitAllowingStateLoss()
                        }
                    }
                    // Redraw the content and move focus to the toolbar, so focus does not stay
                    // inside the replaced fragment.
                    findViewById<ConstraintLayout>(R.id.contentLayout).invalidate()
                    findViewById<Toolbar>(R.id.id_toolbar)?.requestFocus()
                }
            }
        } catch (e: IllegalStateException) {
        } finally {
            showLwpStateIcon()
        }
        hideKeyboard()
    }

    /**
     * Removes whatever sits in frmPttFragment, then, if attach is true, adds a new PttFragment
     * with the "vertical" flag. Side placement in frmSidePttFragment is used only when the device
     * is in landscape and sidePttMode is true; otherwise the side frame is hidden and the PTT goes
     * to the bottom frame. Example: landscape with sidePttMode false gives a bottom PttFragment
     * with "vertical" false. With attach false the call only clears the bottom frame.
     */
    private fun setPttBottom(attach: Boolean, sidePttMode: Boolean) {
        val isVerticalMode = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val frmSidePttFragment = findViewById<FrameLayout>(R.id.frmSidePttFragment)
        val fragment = supportFragmentManager.findFragmentById(com.norvivex.flex.airsys.R.id.frmPttFragment)
        if(isVerticalMode && sidePttMode) {
            frmSidePttFragment?.visibility = View.VISIBLE
            val fm = supportFragmentManager
            fm.beginTransaction()?.run {
                if (fragment != null) {
                    remove(fragment)
                }
                val bundle = Bundle().apply {
                    putBoolean("vertical", true)
                }
                if (attach) {
                    replace(R.id.frmSidePttFragment, Fragment.instantiate(this@MainDrawerActivity, PttFragment::class.java.name, bundle))
                }
                commitAllowingStateLoss()
            }
        } else {
            frmSidePttFragment?.visibility = View.GONE
            val fm = supportFragmentManager
            fm.beginTransaction()?.run {
                if (fragment != null) {
                    remove(fragment)
                }
                val bundle = Bundle().apply {
                    putBoolean("vertical", false)
                }
                if (attach) {
                    replace(com.norvivex.flex.airsys.R.id.frmPttFragment, Fragment.instantiate(this@MainDrawerActivity, PttFragment::class.java.name, bundle))
                }
                commitAllowingStateLoss()
            }

        }
    }

    /**
     * Sends the action to the view model with false as the second argument, the same way
     * onActionSelected and openUserList do.
     */
    override fun handleAction(action: IAction) {
        viewModel.handleAction(action, false)
    }

    /**
     * Order matters: the layout must be set before the warnings, toolbar, font-size views and
     * drawer are looked up, and the view model streams are subscribed only after the drawer is set
     * up and the starting intent has been handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hardwarePtt.onCreate(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Cleared here and set again in onDestroy, so the shared flag shows whether an instance of
        // this activity exists.
        isMainDestroyed = false
        setContentView(R.layout.activity_main_drawer)

        warnings = Warnings(
            findViewById(R.id.warningText),
            findViewById(R.id.warningFrame)
        )
        setSupportActionBar(findViewById<Toolbar>(R.id.id_toolbar))

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        val defaultValue = getString(R.string.font_size_normal_value)
        val largeValue = getString(R.string.font_size_large_value)
        val extraLargeValue = getString(R.string.font_size_extra_large_value)
        val theLargestValue = getString(R.string.font_size_largest_value)

        // Very small screens default to the extra large size, except those for which
        // Utils.isVerySmallPortNotouchScreen is true.
        defFontSize =
            if (Utils.isVerySmallScreen(this) && !Utils.isVerySmallPortNotouchScreen(this))
                extraLargeValue
            else
                defaultValue

        fontSize = preferences?.getString("font_size", defFontSize) ?: defFontSize

        val height: Int
        val textSizeSp: Float
        // Maps the chosen font size to a toolbar height in dp and a title size in sp. Example: the
        // extra large value gives 60 dp, which becomes 120 px on a display with density 2, and a
        // 40 sp title; any unlisted value keeps the layout's own text size because textSizeSp
        // stays 0.
        when (fontSize) {
            largeValue -> {
                height = 40
                textSizeSp = 24f
            }
            extraLargeValue -> {
                height = 60
                textSizeSp = 40f
            }
            theLargestValue -> {
                height = 80
                textSizeSp = 48f
            }
            else -> {
                height = ActionBar.LayoutParams.WRAP_CONTENT
                textSizeSp = 0f
            }
        }

        val heightPx = Utils.dpToPx(resources.displayMetrics, height)
        val actionBarParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, heightPx, Gravity.LEFT)
        val customView = LayoutInflater.from(this).inflate(R.layout.view_custom_toolbar, null)
        channelNameTextView = customView.findViewById(R.id.channelName)

        if (textSizeSp > 0)
            channelNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)

        lwpStateImageView = customView.findViewById(R.id.lwpImageState)
        lwpStateImageView.setOnClickListener { lwpStateClicked(it) }

        supportActionBar?.setCustomView(customView, actionBarParams)
        supportActionBar?.setDisplayShowCustomEnabled(true)

        mNavigationDrawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment

        // The fragment is added by tag and has no container; after recreation the fragment manager
        // restores it, so the tag check keeps a second copy from being added.
        if (supportFragmentManager.findFragmentByTag(TAG_POWER_WAKE_LOCK_FRAGMENT) == null) {
            supportFragmentManager.beginTransaction()
                .add(Fragment.instantiate(this, PowerWakeLockFragment::class.java.name), TAG_POWER_WAKE_LOCK_FRAGMENT)
                .commitNow()
        }

        // Hides the bottom PTT frame while the content area is much shorter than the root view.
        // Example: on a display with density 2 the limit is 400 px, so a 500 px difference hides
        // the frame and a 100 px difference shows it again.
        findViewById<ConstraintLayout>(R.id.contentLayout)!!.viewTreeObserver.addOnGlobalLayoutListener {
            val heightDiff = findViewById<ConstraintLayout>(R.id.contentLayout)!!.rootView.height -
                    findViewById<ConstraintLayout>(R.id.contentLayout)!!.height
            // a height difference over 200dp most likely means the soft keyboard is shown
            if (heightDiff > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics)) {
                findViewById<FrameLayout>(R.id.frmPttFragment)!!.visibility = View.GONE
            } else {
                findViewById<FrameLayout>(R.id.frmPttFragment)!!.visibility = View.VISIBLE
            }
        }

        mNavigationDrawerFragment.setUp(com.norvivex.flex.airsys.R.id.navigation_drawer,findViewById<DrawerLayout>(R.id.drawer_layout))

        // Handles extras of the intent that started the activity: the sensor check trigger and a
        // feature class to run.
        checkIntent(intent)

        disposables.add = viewModel.lwpStateChanged.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateLwpState(it) }, { it.printStackTrace() })

        // States that arrive within 20 ms of each other collapse to the last one, so setState runs
        // once per burst on the main thread.
        disposables.add = viewModel.mainDrawerState
            .debounce(20,TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { setState(it) }
        
        // Paired with unregisterReceiver in onDestroy; the drawer and user-list broadcasts from
        // the companion functions are received only while the registration holds.
        registerReceiver(broadcastReceiver, intentFilter)

        // On device builds matched by the hardware receiver's check, the toolbar is made focusable
        // in touch mode and takes focus.
        if (KirisunHardwareReceiver.osBuildCorresponds()) {
            findViewById<Toolbar>(R.id.id_toolbar).apply {
                isFocusableInTouchMode=true
                requestFocusFromTouch()
            }
        }

        // The hot buttons setting is read once here; if it is off at creation, later redraw
        // requests are not subscribed for this instance.
        var needButtons: Boolean = viewModel.hotButtonsEnabled.value
        if(needButtons) {
            disposables.add(viewModel.redrawHotButtonsAtBottom.observeOn(AndroidSchedulers.mainThread())
                    .subscribe (
                    {setHotButtons(it)},
                    { it.printStackTrace() }
                ))
        }
    }


    /**
     * Replaces the hot buttons area with a fragment built for the given position, tagged with its
     * class name; any exception goes to CrashSilentHandler instead of propagating.
     */
    private fun setHotButtons(displayPosition: HotButtonsInteractor.DisplayPosition = HotButtonsInteractor.DisplayPosition.DEFAULT) {
        try {
            supportFragmentManager.beginTransaction()?.run {
                replace(R.id.frmHotButtons, HotButtonsFragment.getInstance(displayPosition),HotButtonsFragment::class.java.name)
                commitAllowingStateLoss()
            }
        } catch (ex: Exception) {
            CrashSilentHandler(ex)
        }
    }

    /**
     * Проверка внутренних вызовов интента
     */
    private fun checkIntent(incomingIntent: Intent?) {
        Log.i(TAG, "=>checkIntent ${Utils.logIntent(incomingIntent)}")
        firedSensorCheckAfterLogin(incomingIntent)
        // EXTRA_FEATURE must hold the full name of a class that implements IFeature; that feature
        // then gets the intent, this activity as context and this activity as action callback.
        incomingIntent?.takeIf { it.hasExtra(EXTRA_FEATURE) }?.run {
            Class.forName(getStringExtra(EXTRA_FEATURE)).asSubclass(IFeature::class.java)?.let {
                FeatureHelper(it).use {
                    it.handleIntent(this,this@MainDrawerActivity,this@MainDrawerActivity)
                }
            }
        }
    }

    /**
     * The trigger extra is removed before the sensor check runs, so checking the same Intent
     * object again does not trigger it twice; an extra set to false is left in place and does
     * nothing.
     */
    private fun firedSensorCheckAfterLogin(incomingIntent: Intent?) {
        incomingIntent?.takeIf {
            it.hasExtra(SensorCheckFeature.EXTRA_SENSOR_CHECK_TRIGGER)
        }?.let {
            if (it.getBooleanExtra(SensorCheckFeature.EXTRA_SENSOR_CHECK_TRIGGER, false)) {
                it.removeExtra(SensorCheckFeature.EXTRA_SENSOR_CHECK_TRIGGER)
                FeatureHelper(SensorCheckFeature::class.java).use { it.trigger() }
            }
        }
    }

    /**
     * Writes "redundant" as false with a synchronous commit, then reacts only to the Logout
     * connection state by opening the login screen and finishing this activity.
     */
    override fun onStart() {
        super.onStart()
        preferences?.edit()?.run {
            putBoolean("redundant", false)
            commit()
        }
        Log.i("ReconnectLoop", "updateGui MainDrawerActivity onStart")
        bindTo(viewModel.connectionState.filter {
            it == IConnectionState.State.Logout
        }) {
            Log.i("ReconnectLoop", "updateGui MainDrawerActivity onCreate")
            LoginActivity.show(this@MainDrawerActivity)
            finish()
        }
    }

    /**
     * A back press closes an open drawer first. On the task list screen a registered listener that
     * reports back clicks as not enabled gets the press instead. Otherwise the view model handles
     * it, and the system back runs only when the view model returns false.
     */
    override fun onBackPressed() {
        if (!mResumed) {
            return
        }

        if (mNavigationDrawerFragment.isDrawerOpen) {
            mNavigationDrawerFragment.setOpenDrawer(false)
        } else {
            viewModel.mainDrawerState.value.currentAction?.fragment?.clazz?.let {
                if (it == TaskListFragment::class.java.name) {
                    if (mOnBackClickListener != null && !mOnBackClickListener!!.onBackClickEnabled()) {
                        mOnBackClickListener?.onBackClick()
                        return
                    }
                }
            }
            if (!viewModel.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * Used for the CLEAR_BACK_STACK broadcast; apart from closing an open drawer it acts only when
     * the current fragment is UserListFragment, and it skips the resumed check of onBackPressed.
     */
    public fun onForceBackPressed() {
        if (mNavigationDrawerFragment.isDrawerOpen) {
            mNavigationDrawerFragment.setOpenDrawer(false)
        } else {
            viewModel.mainDrawerState.value.currentAction?.fragment?.clazz?.let {
                when(it) {
                    UserListFragment::class.java.name->if(!viewModel.onBackPressed()){
                        super.onBackPressed()
                    }
                }
            }
        }
    }


    /**
     * Undoes what onResume set up: the title observer is removed and the hardware PTT helper
     * paused before the resumed flag is cleared, and the traffic recorder is saved on each pause.
     */
    override fun onPause() {
        ServiceManagers.unregisterObserver(mOwnTitle)

        hardwarePtt.onPause()

        mResumed = false

        ServiceManagers.getTrafficRecorder().save()

        super.onPause()
    }

    override fun onResume() {

        // A changed font size preference needs a new layout, so the activity is recreated.
        // super.onResume is still called first because the platform requires it, and the rest of
        // this method is skipped.
        val fSize = preferences?.getString("font_size", defFontSize) ?: defFontSize

        if(fontSize != fSize) {
            fontSize = fSize
            super.onResume()
            recreate()
            return
        }

        ServiceManagers.get(IFlexDialogManager::class.java)?.run {
            bringToFront()
        }

        // The bindings are made on each resume through bindTo from the base class; splitter and
        // the license flag react only to changed values.
        bindTo(viewModel.splitter.distinctUntilChanged()) { splitter = it }

        bindTo(viewModel.overrideTitleWithLicenseError.distinctUntilChanged()) {
            invalidateOptionsMenu()
            overrideTitleWithLicenseError = it
        }

        // Each login event calls the lock check with false, which turns the lock preference off
        // for that call.
        bindTo(viewModel.login) { checkNChangeLockState(false) }

        bindTo(viewModel.action) { it.fire(this) }

        super.onResume()

        hardwarePtt.onResume()
        ServiceManagers.registerObserver(mOwnTitle)

        mResumed = true

        //chek tts readiness
        ServiceManagers.get(TtsManager::class.java)?.run {
            restart(applicationContext)
        }
        // Applies the screen-lock preference; true lets the stored "screen_app_lock" value take
        // effect.
        checkNChangeLockState(true)

        // Reopens the call screen that matches the current SIP state while the SIP manager is not
        // finished. For started or active sessions the assistant launcher is given to use and also
        // to ifDisabled. For ringing and outgoing states it is given only to ifDisabled. Any state
        // not listed here ends the session.
        ServiceManagers.get(SipManager::class.java)?.takeIf { !it.isFinished() }?.run {

            when (currentState()) {

                is TTPtvStateMachine.SessionStarted -> {
                    FeatureHelper(TTPtvFeature::class.java).use{
                        launchWslAssitant(this)
                    }.ifDisabled{
                        launchWslAssitant(this)
                    }
                }
                is TTPtvStateMachine.SessionIncomingRinging -> {
                    FeatureHelper(TTPtvFeature::class.java).ifDisabled{
                        launchWslAssitantCall(this)
                    }

                }
                is TTPtvStateMachine.SessionOutgoingCall -> {
                    FeatureHelper(TTPtvFeature::class.java).ifDisabled{
                        launchWslAssitantCall(this)
                    }
                }
                is TTPtvStateMachine.SessionOutgoingRinging -> {
                    FeatureHelper(TTPtvFeature::class.java).ifDisabled{
                        launchWslAssitantCall(this)
                    }
                }


                is FdxCallStateMachineImpl.SessionStarted -> {
                    FeatureHelper(FdxCallFeature::class.java).use{
                        launchCallAssitant(this)
                    }.ifDisabled {
                        launchCallAssitant(this)
                    }
                }

                is FdxCallStateMachineImpl.SessionOutgoingCall -> {
                    FeatureHelper(FdxCallFeature::class.java).ifDisabled {
                        launchCallAssitantCall(this)
                    }
                }
                is FdxCallStateMachineImpl.SessionOutgoingRinging -> {
                    FeatureHelper(FdxCallFeature::class.java).ifDisabled{
                        launchCallAssitantCall(this)
                    }
                }
                is FdxCallStateMachineImpl.SessionIncomingRinging -> {
                    FeatureHelper(FdxCallFeature::class.java).ifDisabled{
                        launchCallAssitantCall(this)
                    }
                }



                is TTVideoCallStateMachine.SessionStarted -> {

                    FeatureHelper(TTVideoCallFeature::class.java).use{
                        launchWslAssitant(this)
                    }.ifDisabled{
                        launchWslAssitant(this)
                    }
                }
                is TTVideoCallStateMachine.SessionIncomingRinging -> {
                    FeatureHelper(TTVideoCallFeature::class.java).ifDisabled {
                        launchWslAssitantCall(this)
                    }
                }
                is TTVideoCallStateMachine.SessionOutgoingCall -> {
                    FeatureHelper(TTVideoCallFeature::class.java).ifDisabled {
                        launchWslAssitantCall(this)
                    }
                }
                is TTVideoCallStateMachine.SessionOutgoingRinging -> {
                    FeatureHelper(TTVideoCallFeature::class.java).ifDisabled {
                        launchWslAssitantCall(this)
                    }
                }

                is IndividualCallStateMachine.SessionActiveCall -> {
                    FeatureHelper(IndividualCallFeature::class.java).use{
                        launchIndividualAssistant(this)
                    }.ifDisabled {
                    launchIndividualAssistant(this)
                    }
                }
                is IndividualCallStateMachine.SessionOutgoingCall -> {
                    FeatureHelper(IndividualCallFeature::class.java).ifDisabled{
                        launchIndividualAssistantCall(this)
                    }
                }
                is IndividualCallStateMachine.SessionIncomingCall -> {
                    FeatureHelper(IndividualCallFeature::class.java).ifDisabled{
                        launchIndividualAssistantCall(this)
                    }
                }

                else -> {
                    finishSession()
                }
            }
        }
    }

    /**
     * Below Lollipop the method returns at once, and no lock or audio change happens. Example:
     * with "screen_app_lock" true, a call from onResume gives lock true, which hides the status
     * bar and starts lock task mode if not already locked; a call from the login binding gives
     * lock false and stops it. When the stored lock state already matches, only the system UI flag
     * is set again. Lock task errors are logged, and the stored state changes anyway.
     */
    private fun checkNChangeLockState(orientationChanged: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        val lock = preferences?.getBoolean("screen_app_lock", false) ?: false && orientationChanged
        if (locked != lock) {
            try {
                if (lock) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    startLockTask()
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                    stopLockTask()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable lock/unlock operation: " + e.message)
            }
            locked = lock
        } else {
            if (lock) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        restoreAudioSession()
    }

    /*
     * Restores the audio session by requesting audio focus and playing a silent sound
     */
    private fun restoreAudioSession() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Requests audio focus on the music stream; the focus change listener ignores all changes.
        audioManager.requestAudioFocus({ /* do nothing on audio focus change */ }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // MediaPlayer.create returns null when the player cannot be made, and then nothing is
        // played; a created player is released once the silent clip finishes.
        val mp = MediaPlayer.create(this@MainDrawerActivity, R.raw.silence)
        mp?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }


    /**
     * Building the menu reattaches the own title, so invalidateOptionsMenu refreshes the toolbar
     * text with the current license flag.
     */
    override fun onCreateOptionsMenu(menu:Menu):Boolean
    {
        onTitleChange(mOwnTitle);
        return super.onCreateOptionsMenu(menu);
    }

    override fun onActionSelected(ia: IAction)
    {
        if(mResumed)
            viewModel.handleAction(ia, false);
    }

    /**
     * Moves the update listener from the previous title to the new one, so only one title object
     * writes to the toolbar; a null title detaches the old one and leaves the text unchanged.
     */
    override fun onTitleChange(title: NorvivexTitle?)
    {
        mTitle?.let {
            it.setTitleUpdateListener(null)
        }
        mTitle=title
        mTitle?.let{
            it.setTitleUpdateListener(this)
        }
        title?.let{
            titleUpdated(it.text)
        }
    }

    /**
     * Listeners may call this from any thread, so the text is set through runOnUiThread.
     */
    override fun titleUpdated(title:String)
    {
        runOnUiThread(Runnable{
            channelNameTextView.text = (if (overrideTitleWithLicenseError) getString(R.string.license_error) else title)
        });
    }

    /**
     * Acts as a toggle: if the lone worker screen is visible the click works as a back press,
     * otherwise the lone worker feature's launcher action is handled.
     */
    private fun lwpStateClicked(view:View)
    {
        if(isFragmentActive<LoneWorkerFragment>())
        {
            onBackPressed()
        }
        else {
            loneWorkerFeature.use{
                handleAction(it.actionLauncher!!)
            }
        }
    }

    /**
     * True when any fragment known to the fragment manager is of type T and visible, otherwise
     * false, including when there are no fragments.
     */
    private inline fun <reified T : Fragment> isFragmentActive():Boolean
    {
        return supportFragmentManager.fragments.filter {(it is T && it.isVisible)}.map {true}.firstOrNull()?:false
    }

    /**
     * The image level is set before the visibility checks, so a hidden icon still shows the right
     * state once it becomes visible again. The icon is hidden when SMHelpers.lwpEnabledFlags is
     * false and the app is in PTT mode.
     */
    private fun updateLwpState(iLwpState:Int)
    {
        lwpState=iLwpState

        lwpStateImageView?.setImageLevel(lwpState);

        if(!SMHelpers.lwpEnabledFlags && Settings(this).isAppModePTT)
        {
            lwpStateImageView?.setVisibility(View.GONE)
            return
        }

        // with no lone worker state the icon is shown only over the emergency call screen
        if(lwpState==0&&!isFragmentActive<CallEmergencyFragment>())
        {
            lwpStateImageView?.setVisibility(View.GONE)
            return
        }

        lwpStateImageView?.setVisibility(View.VISIBLE)
    }


    /**
     * Called from setState after each screen change, because the icon rule for state 0 depends on
     * which fragment is visible.
     */
    override fun showLwpStateIcon()
    {
        updateLwpState(lwpState);
    }

    /**
     * Keeps the lone worker state across recreation, for example the one done in onResume after a
     * font change.
     */
    override fun onSaveInstanceState(outState:Bundle) {
        super.onSaveInstanceState(outState);

        outState.putInt("lwpstate", lwpState);

    }

    override fun onRestoreInstanceState(savedInstanceState:Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        if(savedInstanceState!=null){
            lwpState=savedInstanceState.getInt("lwpstate")
            updateLwpState(lwpState)
        }
    }

    /**
     * Returns false while paused; otherwise pops at most one back stack entry and returns true
     * even when the stack was empty.
     */
    override fun clearBackStack():Boolean {
       if (!mResumed) {
            return false
        }
        popFragment()
        return true
    }

    /**
     * popBackStackImmediate throws IllegalStateException once state has been saved, which is
     * caught and printed here.
     */
    override fun popFragment() {
        try {
            if (supportFragmentManager.backStackEntryCount != 0) {
                val b = supportFragmentManager.popBackStackImmediate()
                Log.d(TAG, "popFragment result=" + b)
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * The device-specific check never consumes the event, so it only tags the source before the
     * hardware PTT helper gets the key; if neither consumes it, Lollipop and above use the default
     * handling and older versions return false.
     */
    override fun onKeyDown(code: Int, keyEvent: KeyEvent):Boolean {
        Log.v(TAG, "onKeyDown code=" + code + " keyEvent=" + keyEvent + " ")
        if (!catchKirisunKeyDownEvents(code, keyEvent) && !hardwarePtt.onKeyDown(code,keyEvent)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return super.onKeyDown(code, keyEvent)
            } else {
                return false
            }
        } else {
            return true
        }
    }

    /**
     * On matching builds, retags the key source when the last fragment is UserListFragment and the
     * drawer is closed; the result is always false.
     */
    private fun catchKirisunKeyDownEvents(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (!KirisunHardwareReceiver.osBuildCorresponds())
            return false

        Log.v(TAG, "catchKirisunKeyDownEvents event=$keyEvent")

        keyEvent?.let {
            val fragments = supportFragmentManager.fragments
            val currentFragment = fragments.lastOrNull()
            if (currentFragment != null && currentFragment is UserListFragment && !isNavigationDrawerFragmentOpen) {
                keyEvent.source = KirisunHardwareReceiver.SOURCE_USER_LIST
            }
        }
        return false
    }

    /**
     * The device-specific handler may consume the key first; otherwise the hardware PTT helper
     * sees the key-up and default handling runs no matter what the helper does.
     */
    override fun onKeyUp(keyCode: Int, keyEvent: KeyEvent):Boolean {
        Log.v(TAG, "onKeyUp code=" + keyCode + " keyEvent=" + keyEvent + " isKirisun=" + KirisunHardwareReceiver.osBuildCorresponds())

        if (catchKirisunUpKeyEvents(keyEvent)) {
            return true
        }
       hardwarePtt.onKeyUp(keyCode,keyEvent)
        return super.onKeyUp(keyCode, keyEvent)
    }

    private fun catchKirisunUpKeyEvents(keyEvent: KeyEvent?): Boolean {
        if (!KirisunHardwareReceiver.osBuildCorresponds())
            return false
        Log.v(TAG, "catchKirisunKeyUpEvents event=$keyEvent")
        keyEvent?.let {
            // With the drawer open, DPAD_CENTER key-ups with scan code 63 or 105 are left for
            // default handling.
            if ( isNavigationDrawerFragmentOpen&& (it.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (it.scanCode == 63 || it.scanCode == 105)) {
                return false
            }

            var isHandled = false
            val fragments = supportFragmentManager.fragments
            val currentFragment = fragments.lastOrNull()
            // The user list fragment gets the key only when it is the last fragment and the drawer
            // is closed; its result decides whether the event is consumed.
            if (currentFragment != null && currentFragment is UserListFragment && !isNavigationDrawerFragmentOpen) {
                keyEvent.source = KirisunHardwareReceiver.SOURCE_USER_LIST
                isHandled = currentFragment.onKeyUp(keyEvent.keyCode, keyEvent)
            }
            Log.v(TAG, "catchKirisunKeyEvents isHandled=$isHandled")
            return isHandled
        }
        return false
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Subscriptions are disposed before the base teardown; the destroyed flag and the receiver
     * registration are undone after it.
     */
    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()

        isMainDestroyed = true

        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Returns false, rather than throwing, when the drawer fragment has not been assigned in
     * onCreate yet.
     */
    val isNavigationDrawerFragmentOpen: Boolean
        get() {
            if (this::mNavigationDrawerFragment.isInitialized && mNavigationDrawerFragment.isDrawerOpen) {
                return true
            }
            return false
        }

    private fun toggleNavigationDrawerFragment() {
        Log.d(TAG, "toggleNavigationDrawerFragment")
        val isOpened = isNavigationDrawerFragmentOpen
        mNavigationDrawerFragment?.setOpenDrawer(!isOpened)
    }

    private fun openNavigationDrawerFragment() {
        Log.d(TAG, "openNavigationDrawerFragment")
        if (!isNavigationDrawerFragmentOpen) {
            mNavigationDrawerFragment.setOpenDrawer(true)
        }
    }

    private fun closeNavigationDrawerFragment() {
        Log.d(TAG, "closeNavigationDrawerFragment")
        if (isNavigationDrawerFragmentOpen) {
            mNavigationDrawerFragment.setOpenDrawer(false)
        }
    }

    private fun openUserList() {
        Log.d(TAG, "openUserList")
        userListFeature.use{
            viewModel.handleAction(it.drawerAction!!,false)
        }
    }

    /**
     * Inner class, so each broadcast acts on the instance that registered the receiver; intents
     * without an action and unknown actions are ignored.
     */
    inner class MainDrawerBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive action=" + intent.action)
            val action = intent.action ?: return
            when (action) {
                TOGGLE_MAIN_MENU -> toggleNavigationDrawerFragment()
                CLOSE_MAIN_MENU -> closeNavigationDrawerFragment()
                OPEN_MAIN_MENU -> openNavigationDrawerFragment()
                CLEAR_BACK_STACK -> onForceBackPressed()
                OPEN_USER_LIST -> openUserList()
            }
        }
    }

    /**
     * Callback stored by startActivityForResult and called from onActivityResult with the stored
     * URI.
     */
    interface ActivityResult {
        fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, intent: Intent?)
    }

    companion object {
        private const val TAG = "MainDrawerActivity"
        /**
         * Kept on the companion so the lock task state carries over to a recreated activity;
         * Volatile makes writes visible across threads.
         */
        @Volatile
        private var locked = false

        /**
         * Starts true, before any instance is created, and is flipped by onCreate and onDestroy.
         */
        var isMainDestroyed = true

const val EXTRA_FEATURE: String = "feature"

        private const val TOGGLE_MAIN_MENU = "com.norvivex.flex.app.TOGGLE_MAIN_MENU"
        private const val OPEN_MAIN_MENU = "com.norvivex.flex.app.OPEN_MAIN_MENU"
        private const val CLOSE_MAIN_MENU = "com.norvivex.flex.app.CLOSE_MAIN_MENU"
        private const val CLEAR_BACK_STACK = "com.norvivex.flex.app.CLEAR_BACK_STACK"
        private const val OPEN_USER_LIST = "com.norvivex.flex.app.OPEN_USER_LIST"


        private const val TAG_POWER_WAKE_LOCK_FRAGMENT = "power_wake_lock_fragment"

        fun toggleMainMenuAction() {
            sendBroadcast(TOGGLE_MAIN_MENU)
        }

        fun openMainMenu() {
            sendBroadcast(OPEN_MAIN_MENU)
        }

        fun closeMainMenu() {
            sendBroadcast(CLOSE_MAIN_MENU)
        }

        fun clearBackStack() {
            sendBroadcast(CLEAR_BACK_STACK)
        }

        fun openUserList() {
            sendBroadcast(OPEN_USER_LIST)
        }

        /**
         * Sends an action-only broadcast from the application context, so callers need no activity
         * reference; it reaches only the receiver registered by a live instance.
         */
        private fun sendBroadcast(action: String) {
            val intent = Intent().apply{setAction(action)}
            ServiceManagers.getApplicationContext().sendBroadcast(intent)
        }

        private val filters = arrayOf(
            TOGGLE_MAIN_MENU,
            OPEN_MAIN_MENU,
            CLOSE_MAIN_MENU,
            CLEAR_BACK_STACK,
            OPEN_USER_LIST
        )

        /**
         * Built once on first use from the five actions in filters, and shared by every instance
         * that registers the receiver.
         */
        private val intentFilter by lazy { IntentFilter().apply { filters.forEach { addAction(it) } } }
    }

}
