/*
 * Runs the lone-worker feature for as long as it is enabled. When enabled, it builds the drawer
 * action that opens the settings fragment and creates the notification. It then subscribes to the
 * helper's connection-state stream, turning each state code into a notification message. All
 * subscriptions go into one CompositeDisposable, which enable recreates and disable disposes, so
 * detector calls made between the two are ended by disable. The questionnaire methods switch the
 * sensor detector on or off through the manager from lwpHelper.wt(), and requestLwp asks the
 * gateway to send the settings again.
 */
package com.norvivex.flex.features.lone_worker

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.SMHelpers
import com.norvivex.flex.features.lone_worker.notification.LWPNotification
import com.norvivex.flex.features.lone_worker.presenter.LwpPresenter
import com.norvivex.flex.features.lone_worker.view.LoneWorkerFragment
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.managers.connection.rest.LwpServerConnector
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.setAdd

import io.reactivex.disposables.CompositeDisposable

/**
 * Main class for Lone Worker Protection feature. Makes feature instantiations,
 * defines dependencies among other features and manages lifecycle of all feature's components.
 */
class LoneWorkerFeature : LifeCycle(), ILoneWorkerFeature {
    /**
     * Null until enable runs; getDrawerAction hands it to the navigation drawer.
     */
    var actionLauncher: IAction? = null // Launcher
        private set
    val lwpHelper: LwpHelper
    /**
     * Helper for this same feature class, used here only to pause it in disable.
     */
    private val loneWorkerFeature: FeatureHelper<com.norvivex.flex.features.lone_worker.LoneWorkerFeature>
    private val sensorCheckFeature: FeatureHelper<SensorCheckFeature>
    private var lwpNotification: LWPNotification? = null
    /**
     * Replaced on every enable, because a disposed CompositeDisposable disposes anything added to
     * it later.
     */
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * The five lone-worker server events this feature asks to receive.
     */
    override fun getEventsFilter(): List<Event> = listOf(Event.LWP_CREATE, Event.LWP_DELETE,
            Event.LWP_UPDATE, Event.LWP_HAS_DISPATCHER, Event.LWP_RELEASE)
    val lwpPresenter: LwpPresenter

    /**
     * The helpers and presenter are created once per instance and outlive disable/enable cycles;
     * disable only stops or pauses them.
     */
    init {
        lwpHelper = LwpHelper()
        loneWorkerFeature = FeatureHelper<com.norvivex.flex.features.lone_worker.LoneWorkerFeature>(
                com.norvivex.flex.features.lone_worker.LoneWorkerFeature::class.java)
        sensorCheckFeature = FeatureHelper<SensorCheckFeature>(
                SensorCheckFeature::class.java)
        lwpPresenter = LwpPresenter()
    }

    override fun enable(ctx: Context) {
        // A fresh container is needed because the previous disable disposed the old one.
        compositeDisposable = CompositeDisposable()

        // Settings UI
        val args = Bundle()
        val fragment = FeatureUtils.newFragment(LoneWorkerFragment::class.java.name, args, false, false)
        actionLauncher = ActionBuilder(ctx, com.norvivex.flex.features.lone_worker.LoneWorkerFeature::class.java)
                .setTitle(com.norvivex.flex.R.string.lone_worker)
                .setIcon(com.norvivex.flex.R.drawable.ic_lw_inactive)
                .setNormalStateColor(com.norvivex.flex.R.color.navigation_drawer_inactive)
                .setPressedStateColor(com.norvivex.flex.R.color.navigation_drawer_active)
                .setOrder(115)
                .setFragment(fragment)
                .build()

        // UI notification
        lwpNotification = LWPNotification(ctx)
        // Bound to the lifecycle and also held in the container, so either one can end it; every
        // emitted code goes to onChangeConnectionStatus.
        setAdd(compositeDisposable,
                lwpHelper.connectionState()
                        .compose(bindToLifecycle())
                        .doOnNext { integer -> onChangeConnectionStatus(integer) }
                        .subscribe())
    }

    /**
     * Maps a connection code to notification text. For example, LOST_NETWORK shows
     * lwp_settings_lost_network, and INACTIVE and DISPATCHERS_OFF share the inactive text. States
     * with no text pass -1, the same value disable uses. Codes not listed leave the notification
     * untouched, because the when has no else.
     */
    private fun onChangeConnectionStatus(state: Int) {
        Log.d(TAG, "=onChangeConnectionStatus state=$state")

        when (state) {
            LwpServerConnector.CONNECTED -> lwpNotification?.update(-1)
            LwpServerConnector.DISCONNECTED -> lwpNotification?.update(-1)
            LwpServerConnector.NOT_ACTIVE -> {
                lwpNotification?.update(R.string.lwp_settings_limit_exceeded)
            }
            LwpServerConnector.DISABLED -> lwpNotification?.update(-1)
            LwpServerConnector.DISABLED_BY_CHARGING -> {
                lwpNotification?.update(R.string.lwp_settings_disabled_by_charging)
            }
            LwpServerConnector.DISABLED_BY_TLION -> lwpNotification?.update(-1)
            LwpServerConnector.ACTIVE -> lwpNotification?.update(-1)
            LwpServerConnector.INACTIVE -> {
                lwpNotification?.update(R.string.lwp_settings_inactive)
            }
            LwpServerConnector.DISPATCHERS_OFF -> {
                lwpNotification?.update(R.string.lwp_settings_inactive)
            }
            LwpServerConnector.LOST_NETWORK -> {
                lwpNotification?.update(R.string.lwp_settings_lost_network)
            }
        }
    }

    /**
     * Disposing first stops any late connection state from setting a message after the
     * notification is reset to -1.
     */
    override fun disable() {
        Log.d(TAG, "disable")

        compositeDisposable.dispose()

        lwpNotification?.update(-1)
        stop()
        lwpPresenter.stop()



        // Pauses this feature's helper, the sensor check feature and the lone-worker helper, in
        // that order.
        loneWorkerFeature.pause()
        sensorCheckFeature.pause()
        lwpHelper.pause()
    }

     /**
      * Each call adds a new subscription to the container; errors are only printed.
      */
     fun stopDetector() {
       setAdd(compositeDisposable,
                lwpHelper.wt()
                        .subscribe({ lwpManager ->
                            lwpManager.stopSensorDetector()
                        },{ throwable ->
                            throwable.printStackTrace()
                        }))
    }

     /**
      * Mirrors stopDetector but starts the manager's sensor detector.
      */
     fun startDetector() {
       setAdd(compositeDisposable,
                lwpHelper.wt()
                        .subscribe({ lwpManager ->
                            lwpManager.startSensorDetector()
                        },{ throwable ->
                            throwable.printStackTrace()
                        }))
    }

    /**
     * This feature supplies no protocol handler, statuses or actions; it is reached only through
     * the drawer action.
     */
    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }

    override fun <T> getStatuses(status: T?): List<IStatus<T>>? {
        return null
    }

    override fun getActions(action: Any?): List<IAction>? {
        return null
    }

    override fun getDrawerAction(): IAction? {
        return actionLauncher
    }

    /**
     * Enabling is always allowed, with no precondition checked.
     */
    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun loneWorkerRespond() {

    }

    /**
     * The lone-worker emergency request: false while the detectors ask again, true once an
     * emergency has ended; null before either.
     */
    var lweRequestEnded: Boolean? = null

    /** The detectors start asking again (a new lone-worker emergency request). */
    fun refreshQuestionnaire() {
        // Marked as not ended before the detectors restart.
        lweRequestEnded = false
        startDetector()
    }

    /** The detectors stop asking while the emergency is handled. */
    fun finishQuestionnaire() = stopDetector()

    /** The gateway sends this user's lone-worker settings again. */
    fun requestLwp() {
        // Uses a new GatewayHelper per call, sending the current SMHelpers.lwpEnabledFlags.
        GatewayHelper().updateLwpUserState(SMHelpers.lwpEnabledFlags)
    }

    companion object {
        /**
         * Log tag used by onChangeConnectionStatus and disable.
         */
        val TAG: String = LoneWorkerFeature::class.java.simpleName
        const val Disabled : Int = 0
        const val Active : Int = 1
        const val Inactive:Int = 2

    }

}
