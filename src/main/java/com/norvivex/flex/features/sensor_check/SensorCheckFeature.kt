package com.norvivex.flex.features.sensor_check

import android.content.Context
import android.os.Bundle

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.sensor_check.notification.SensorCheckNotification
import com.norvivex.flex.features.sensor_check.preferences.SensorCheckPreferences
import com.norvivex.flex.features.sensor_check.preferences.SensorCheckPreferencesImpl
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter
import com.norvivex.flex.features.sensor_check.view.SensorCheckActivity
import com.norvivex.flex.features.sensor_check.view.SensorCheckDialog
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle

/**
 * The lone worker's sensor self-test. The drawer entry (and the lone-worker menu) opens
 * SensorCheckActivity with a new TestPresenter, which runs the tests and sends their results to the
 * gateway. A lone worker whose last check is missing, failed or too old is reminded by a
 * notification, and after login by SensorCheckDialog unless they chose "later".
 */
class SensorCheckFeature : LifeCycle(), IFeature {

    companion object {
        const val EXTRA_SENSOR_CHECK_TRIGGER = "sensor_check_trigger"
    }

    /**
     * The presenter of the check that runs or ran last; null before the first one.
     */
    var testPresenter: TestPresenter? = null
        private set

    private var drawerAction: IAction? = null
    private var preferences: SensorCheckPreferences? = null
    private var notification: SensorCheckNotification? = null
    private val gatewayHelper = GatewayHelper()

    override fun requestEnable(context: Context): Boolean = true

    override fun enable(ctx: Context) {
        preferences = SensorCheckPreferencesImpl(ctx)
        notification = SensorCheckNotification(ctx, SensorCheckNotification.SENSOR_NOTIFICATION_TYPE_NO_PASS)
        drawerAction = ActionBuilder(ctx, SensorCheckFeature::class.java)
                .setTitle(R.string.dialog_sensor_check_title)
                .setIcon(R.drawable.ic_notif_sensor_check)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(114)
                .setClosable(true)
                .setContextRunnable(ContextRunnable { context -> startCheck(context) })
                .build()

        // The reminder follows the lone-worker settings the gateway sends.
        gatewayHelper.getLwpUser()
                .compose(bindToLifecycle())
                .subscribe({ properties ->
                    if (isCheckNeeded(properties)) notification?.create() else notification?.delete()
                }, { CrashSilentHandler(it) })
    }

    override fun disable() {
        testPresenter?.finish()
        testPresenter = null
        notification?.delete()
        gatewayHelper.pause()
        stop()
    }

    /**
     * A new check: the previous presenter is stopped, the screen opens and binds to the new one.
     */
    fun startCheck(context: Context) {
        notification?.delete()
        testPresenter?.stop()
        testPresenter = TestPresenter(gatewayHelper.wt()).also { it.startCheck(context) }
        SensorCheckActivity.show(context)
    }

    /**
     * After login: offers the check unless the user chose "later" or no check is due.
     */
    fun trigger() = showSensorCheckDialogOnLogin()

    fun showSensorCheckDialogOnLogin() {
        if (preferences?.getSensorCheckLaterFlag() == true) return
        gatewayHelper.getLwpUser()
                .take(1)
                .filter { isCheckNeeded(it) }
                .subscribe({ properties ->
                    val args = Bundle().apply { putInt(SensorCheckDialog.SENSOR_CHECK_PERIOD, properties.sensorCheckPeriodSec) }
                    ServiceManagers.get(IFlexDialogManager::class.java)?.addDialog(SensorCheckDialog::class.java, args)
                }, { CrashSilentHandler(it) })
    }

    fun setSensorCheckLaterFlag() {
        preferences?.setSensorCheckLaterFlag()
    }

    /**
     * An enabled lone worker (not in a vehicle) needs a check when the last one is not valid.
     */
    private fun isCheckNeeded(properties: LwpUserProperties): Boolean =
            properties.enabled == true && !properties.vehicle && !properties.isLwpPermitted

    override fun getDrawerAction(): IAction? = drawerAction

    override fun getActions(source: Any?): List<IAction>? = null

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun <T> getStatuses(obj: T?): List<IStatus<T>>? = null

    override fun getEventsFilter(): Collection<Event>? = null
}
