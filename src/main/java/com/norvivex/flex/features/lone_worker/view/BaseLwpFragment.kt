/*
 * Base fragment for lone-worker screens. It inflates the emergency menu and uses live lwp user
 * data to decide whether the Yellow Alarm and Sensor Check actions appear. The feature helpers are
 * paused in onPause, and the gateway subscription made in onCreateOptionsMenu goes into a
 * CompositeDisposable that is disposed in onDestroy. A LoneWorkerFragment gets no GatewayHelper,
 * so both actions stay hidden there, and a YellowAlarmFragment never shows either action.
 */
package com.norvivex.flex.features.lone_worker.view

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.IMainDrawer
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFragment
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.setAdd
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

/**
 * Used for manage menu visibility for several Lwp fragments
 */
abstract class BaseLwpFragment : Fragment() {

    private val emergencyHelper = FeatureHelper(EmergencyCallFeature::class.java)
    private val yaHelper = FeatureHelper(YellowAlarmFeature::class.java)
    private val lwpHelper = FeatureHelper(LoneWorkerFeature::class.java)
    /**
     * Stays null only for LoneWorkerFragment, which skips both the gateway subscription and its
     * pause.
     */
    private val gatewayHelper = if (this !is LoneWorkerFragment) GatewayHelper() else null
    private val compositeDisposable = CompositeDisposable()
    abstract fun getCurrentMenu(): Int

    override fun onResume() {
        super.onResume()
        // Requested on each resume so the fragment takes part in building the options menu.
        setHasOptionsMenu(true)
    }

    override fun onPause() {
        super.onPause()
        yaHelper.pause()
        lwpHelper.pause()
        gatewayHelper?.pause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_emergency, menu)
        // hide yellow alarm action
        menu.findItem(R.id.action_yellow_alarm)?.isVisible = false
        // hide sensor check action
        menu.findItem(R.id.action_sensor_check)?.isVisible = false
        // Yellow Alarm and Sensor Check visibility follows the lwp user state and properties
        gatewayHelper?.let {
            // Emits once both the state and the properties have a value, and again whenever either
            // changes. distinctUntilChanged then drops pairs equal to the previous one.
            Observable.combineLatest(it.getLwpUserState(), it.getLwpUser(), BiFunction { state: Int, properties: LwpUserProperties -> Pair(state, properties) })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { properties ->
                        menu.findItem(R.id.action_sensor_check)?.let {
                            // Sensor Check shows only for a non-vehicle user whose state is not 0.
                            // For example, state 2 with vehicle false shows it, unless this is a
                            // LoneWorkerFragment or a YellowAlarmFragment.
                            it.isVisible =  !properties.second.vehicle && properties.first != 0 && this !is LoneWorkerFragment && this !is YellowAlarmFragment
                        }
                        menu.findItem(R.id.action_yellow_alarm)?.let{
                            // Yellow Alarm shows only when the state is exactly 1.
                            it.isVisible = properties.first == 1 && this !is YellowAlarmFragment
                        }
                    },
                    { throwable -> CrashSilentHandler(throwable) }
                ).apply { compositeDisposable.setAdd(this) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sensor_check -> {
                // A Sensor Check helper is built on each click, since no field holds one.
                FeatureHelper(SensorCheckFeature::class.java).use {
                    it.drawerAction?.fire(activity)
                }
            }
            R.id.action_yellow_alarm -> {
                yaHelper.use(Consumer {
                    (activity as IMainDrawer)
                        .handleAction(it.actionLauncher)
                })
            }
            android.R.id.home -> {
                // The home button fires the emergency feature's drawer action, if it has one. The
                // cast requires the activity to implement IMainDrawer.
                emergencyHelper.use(Consumer {
                    it.drawerAction?.let { action ->
                        (activity as IMainDrawer)
                            .handleAction(action)
                    }
                })
            }
            else -> return false
        }
        // Each handled item returns true, while unknown ids return false earlier so other handlers
        // can process them.
        return true
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
