/*
 * Keeps one FeatureContainer per feature class in a concurrent map, creating the feature instance
 * reflectively the first time it is enabled and only flipping flags on it afterwards. Each enable
 * or disable transition calls the abstract onFeatureChanged hook and emits the container on
 * featureChanged, and hide or show emit without calling the hook. stream and getStream replay what
 * is stored and then follow those emissions on the main thread. A disabled container leaves the
 * map unless it is locked, and unlock removes it later if it is still disabled. initAll decides
 * enable or disable for every configured class from SDK level, server flags and user flags, and
 * stop disables everything, signals lifecycle and empties the map.
 */
package com.norvivex.flex.service.managers.feature.storage

import android.os.Build
import android.util.Log

import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.SMHelpers
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature
import com.norvivex.flex.features.menu_drawer.SettingsFeature
import com.norvivex.flex.features.mute.MuteFeature
import com.norvivex.flex.features.reset_password.ResetPasswordFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.put.FeatureCondition
import com.norvivex.flex.service.managers.put.FeaturesConfig
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.RxTracer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

abstract class InstantiatedFeatureStorage {

    /**
     * Hot subject: subscribers get only changes after they subscribe, which is why both streams
     * prepend the stored containers.
     */
    @JvmField
    val featureChanged = PublishSubject.create<FeatureContainer>()
    /**
     * Only stop emits here, and getStream's takeUntil completes every per-feature stream on it.
     */
    @JvmField
    val lifecycle = PublishSubject.create<Int>()
    /**
     * Keyed by the container's own clazz, as put(FeatureContainer) shows, so key and container
     * always agree.
     */
    @JvmField
    val storage = ConcurrentHashMap<Class<out IFeature>, FeatureContainer>()
    @JvmField
    var featuresConfig = FeaturesConfig()

    operator fun get(key: Class<out IFeature>): FeatureContainer? = storage[key]

    private fun containsKey(featureClass: Class<out IFeature>) = storage.containsKey(featureClass)

    private fun remove(featureClass: Class<out IFeature>) = storage.remove(featureClass)

    private fun clear() = storage.clear()

    fun values(): Collection<FeatureContainer> = storage.values

    /**
     * Yields zero or one container, so startWith in getStream prepends nothing for a class that is
     * not stored.
     */
    private fun values(featureClass: Class<out IFeature>): Collection<FeatureContainer> {
        val result = ArrayDeque<FeatureContainer>()
        get(featureClass)?.let {
            result.add(it)
        }
        return result
    }

    private fun put(value: FeatureContainer) = storage.put(value.clazz, value)

    /**
     * newInstance needs an accessible no-argument constructor; on either exception the failure is
     * logged and null returned, so enable emits nothing and returns null.
     */
    private fun put(featureClass: Class<out IFeature>): FeatureContainer? {
        try {
            val featureInstance  = featureClass.newInstance()
            val featureContainer = FeatureContainer(featureClass, featureInstance, true)

            put(featureContainer)
            return featureContainer
        } catch (ie: InstantiationException) {
            Log.e(TAG, "enableFeature: " + featureClass.simpleName, ie)
        } catch (e: IllegalAccessException) {
            Log.e(TAG, "enableFeature: " + featureClass.simpleName, e)
        }
        return null
    }

    @Deprecated (message = "not use this")
    /**
     * Returns the first key whose canonical name contains the text, ignoring case; map iteration
     * order is unspecified, so a text matching several classes may hit any of them.
     */
    fun getFeature(featureName: String): IFeature? {
        for (key in storage.keys()) {
            if (key.canonicalName.contains(featureName, true)) {
                return get(key)?.instance
            }
        }
        return null
    }

    /**
     * Absent class: instantiate, store, notify. Stored but disabled: set enabled and notify.
     * Stored and enabled: only a warning, no event.
     */
    fun enable (featureClass: Class<out IFeature>): FeatureContainer? {
        Log.d(TAG, "enable() called" + featureClass)
        if (!containsKey(featureClass)) {
            return put(featureClass)?.also {
                onFeatureChanged(it.featureContainerOut)
                featureChanged.onNext(it)
            }
        } else {
            val container = get(featureClass)
            if (container != null && !container.enabled) {
                container.enabled = true
                onFeatureChanged(container.featureContainerOut)
                featureChanged.onNext(container)
            } else {
                Log.w (TAG, "Feature already enabled: " + featureClass.simpleName)
            }
            return container
        }
    }

    /**
     * Removal runs even when the container was already disabled, unless locked; a locked container
     * stays stored in the disabled state so it can be re-enabled without a new instance.
     */
    fun disable(featureClass: Class<out IFeature>): FeatureContainer? {
        Log.d(TAG, "disable() called" + featureClass)
        if (containsKey(featureClass)) {
            val container = get(featureClass)
            if (container != null && container.enabled) {
                container.enabled = false
                onFeatureChanged(container.featureContainerOut)
                featureChanged.onNext(container)
            } else {
                Log.w (TAG, "Feature already disabled: " + featureClass.simpleName)
            }

            if (container != null && !container.lock) {
                remove(featureClass)
            }
            return container
        }
        return null
    }

    /**
     * Disabling first lets listeners see every disabled container before lifecycle ends the
     * per-feature streams; clear then also drops locked entries that disable kept.
     */
    fun stop() {
        for (i in storage.keys()) {
            disable(i)
        }
        lifecycle.onNext(0)
        clear()
    }

    fun lock(featureClass: Class<out IFeature>) {
        get(featureClass)?.apply {
            lock = true
        }
    }

    /**
     * Completes a removal that disable skipped while the container was locked; an enabled
     * container stays stored.
     */
    fun unlock(featureClass: Class<out IFeature>) {
        get(featureClass)?.apply {
            lock = false
        }
        get(featureClass)?.takeIf {
            !it.enabled
        }?.apply {
            remove(featureClass)
        }
    }

    /**
     * Changes visibility only, so onFeatureChanged is not called and the enabled state is
     * untouched.
     */
    fun hide(featureClass: Class<out IFeature>) {
        get(featureClass)?.apply {
            hide = true
            featureChanged.onNext(this)
        }
    }

    fun show(featureClass: Class<out IFeature>) {
        get(featureClass)?.apply {
            hide = false
            featureChanged.onNext(this)
        }
    }

    abstract fun onFeatureChanged(container: FeatureContainerOut)

    /**
     * Each access builds a new Observable that first emits the stored containers, then every later
     * change of any feature.
     */
    val stream: Observable<FeatureContainerOut>
        get() = featureChanged
                .startWith(values())
                .map { it.featureContainerOut }
                .observeOn(AndroidSchedulers.mainThread())

    /**
     * Each emitted container for this class is written back into storage under featureClass before
     * the hop to the main thread.
     */
    fun getStream(featureClass: Class<out IFeature>): Observable<FeatureContainerOut> =
        featureChanged
                .filter { it.clazz == featureClass }
                .takeUntil(lifecycle)
                .startWith(values(featureClass))
                .compose(RxTracer.log("features", "sdf"))
                .doOnNext{
                    storage[featureClass] = it
                }
                .map { it.featureContainerOut }
                .observeOn(AndroidSchedulers.mainThread())

    /**
     * False both for a disabled container and for a class that is not stored.
     */
    fun isEnabled(featureClass: Class<out IFeature>): Boolean {
        return get(featureClass)?.enabled == true
    }

    /**
     * Copies the enabled instances into a new deque, so later map changes do not alter the
     * returned collection.
     */
    val enabledFeatures: Collection<IFeature>
        get() {
            val result = ArrayDeque<IFeature>()
            storage.values.filter {
                it.enabled
            }.forEach {
                result.add(it.instance)
            }
            return result
        }

    fun initAll(user: User?, updateAll: Boolean) {
        // A null user falls back to a default User, whose flags then drive the user checks below.
        val userInit = user ?: User()
        val lwpEnabledFlags: Boolean = SMHelpers.lwpEnabledFlags
        val manager = ServiceManagers.get (ServerConfigManager::class.java)
        for (feature in featuresConfig.keys) {
            val featureCondition = featuresConfig[feature] ?: FeatureCondition()
            Log.d(TAG, feature.simpleName)
            // A class below its minimum SDK is skipped entirely, so any state it already has is
            // left as is.
            if (Build.VERSION.SDK_INT < featureCondition.minSdk) {
                continue
            }
            // With updateAll these two classes follow only the server LWP flag: enable before
            // pushing the state, push before disabling, and skip the remaining checks.
            if (updateAll && (feature == SensorCheckFeature::class.java || feature == YellowAlarmFeature::class.java)) {
                if (lwpEnabledFlags) {
                    enable(feature)
                    updateLwpuserState(feature, lwpEnabledFlags)
                } else {
                    updateLwpuserState(feature, lwpEnabledFlags)
                    disable(feature)
                }
                continue
            }

            // manager!! is dereferenced only here; the other server checks use a safe call.
            if (updateAll && feature == ChannelZonesFeature::class.java) {
                //disable rest_off user zones if server not have zones
                if (manager!!.zones.isEmpty()) {
                    disable(feature)
                    continue
                }
            }
            // These are disabled but fall through, so the checks below may enable them again,
            // producing a disable then enable pair of events.
            if (updateAll && (feature == SettingsFeature::class.java || feature == ResetPasswordFeature::class.java
                            || feature == MuteFeature::class.java)) {
                disable(feature)
            }

            // A null manager makes every getBooleanConfig test false, so any non-empty
            // serverValues disables the feature.
            val serverValues = featureCondition.serverValues

            //check server config if server has default values
            if (serverValues.isNotEmpty ()) {
                //if flag set meetAllConditions = false then initFeature must meet one of factors
                if (!featureCondition.meetAllConditions) {
                    if(serverValues.none{ manager?.getBooleanConfig (it) == true}) {
                        disable(feature)
                        continue
                    }
                //if flag set meetAllConditions = true then initFeature must meet all factors
                } else if (!serverValues.all{ manager?.getBooleanConfig (it) == true}) {
                    disable(feature)
                    continue
                }
            }

            //if flag set meetAllConditions = true then initFeature must meet all factors
            if (featureCondition.meetAllConditions) {
            if (featureCondition.userValues.all{ userInit.getBooleanConfig (it)}) {
                enable(feature)
            } else {
                disable(feature)
            }
            //if flag set meetAllConditions = false then initFeature must meet one of factors
            } else if (featureCondition.userValues.firstOrNull{ userInit.getBooleanConfig (it)}?.let {
                enable(feature) } == null) {
                if (featureCondition.userValues.isEmpty()) {
                    enable(feature)
                } else {
                    disable(feature)
                }
            }
        }
    }

    /**
     * Only SensorCheckFeature pushes the server LWP flag, through a fresh GatewayHelper on each
     * call.
     */
    private fun updateLwpuserState(feature: Class<out IFeature>, serverLwpEnabled: Boolean) {
        if (feature != SensorCheckFeature::class.java) {
            return
        }
        val gatewayHelper = GatewayHelper()
        gatewayHelper.updateLwpUserState(serverLwpEnabled)
    }

    companion object {
        /**
         * Log tag shared by every message in this class.
         */
        @JvmField
        val TAG: String = InstantiatedFeatureStorage::class.java.simpleName
    }
}
