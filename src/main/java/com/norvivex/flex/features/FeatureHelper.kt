/*
 * Wraps a feature-manager service for one feature class: state-changing calls (lock, show, enable
 * and the rest) forward directly, while the access methods subscribe to the manager's container
 * stream for that class, wait for a matching container and hand it or its instance to a callback.
 * Every such stream is cut by takeUntil on a shared lifecycle subject, so one pause() call ends
 * them all. Subscriptions made without a caller error handler push their failures into a shared
 * errors subject read through errors(). The manager is looked up on each access rather than
 * cached.
 */
package com.norvivex.flex.features

import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.feature.storage.FeatureContainerOut
import com.norvivex.flex.utils.RxTracer
import com.norvivex.flex.utils.immediately
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * featureClass is the key passed to every manager call and selects the container stream.
 */
open class FeatureHelper<_FEATURE : IFeature>(val featureClass: Class<_FEATURE>) {
    private val TAG: String = FeatureHelper::class.java.simpleName
    /**
     * Emits only on pause(); as a PublishSubject it does not replay, so streams subscribed after a
     * pause keep running until the next pause.
     */
    private val lifecycle: PublishSubject<Int> = PublishSubject.create()
    /**
     * Like lifecycle it does not replay, so errors raised before anyone subscribes to errors() are
     * lost.
     */
    private val errors: PublishSubject<Throwable> = PublishSubject.create()

    private val featureManager: FeatureManager get() {
        // The !! throws NullPointerException if no FeatureManager is registered, and the cast
        // throws if the registered service has another type.
        val manager: IServiceManager = ServiceManagers.get(FeatureManager::class.java)!!
        return manager as FeatureManager
    }

    fun lock() {
        featureManager.lockFeature(featureClass)
    }

    fun unlock() {
        featureManager.unlockFeature(featureClass)
    }

    fun show() {
        featureManager.showFeature(featureClass)
    }

    fun show(show: Boolean) {
        if (show) {
            featureManager.showFeature(featureClass)
        } else {
            featureManager.hideFeature(featureClass)
        }
    }

    fun enable(enable: Boolean) {
        if (enable) {
            featureManager.enableFeature(featureClass)
        } else {
            featureManager.disableFeature(featureClass)
        }
    }

    fun hide() {
        featureManager.hideFeature(featureClass)
    }

    fun use(consumer: Consumer<_FEATURE>): FeatureHelper<_FEATURE> {
        // When the feature is disabled at call time nothing is subscribed and the consumer never
        // runs; ifDisabled covers that branch.
        if (featureManager.isFeatureEnabled(featureClass)) {
            val maybe = featureManager
                .getFeatureObservable(featureClass)
                .takeUntil(lifecycle)
                .filter { c: FeatureContainerOut -> c.enabled }
                .firstElement()

            maybe
                .immediately()
                .map { c: FeatureContainerOut -> c.instance as _FEATURE }
                .subscribe(consumer, { errors.onNext(it) })
        }
        return this
    }

    @JvmSynthetic // Java lambdas take the Consumer form (both would match them)
    fun use(consumer: (_FEATURE) -> Unit): FeatureHelper<_FEATURE> {
        if (featureManager.isFeatureEnabled(featureClass)) {
            val maybe = featureManager
                .getFeatureObservable(featureClass)
                .takeUntil(lifecycle)
                .filter { c: FeatureContainerOut -> c.enabled }
                .firstElement()

            maybe
                .immediately()
                .map { c: FeatureContainerOut -> c.instance as _FEATURE }
                .subscribe({ consumer(it) }, { errors.onNext(it) })
        }
        return this
    }

    fun ifDisabled(consumer: () -> Unit): FeatureHelper<_FEATURE> {
        if (!featureManager.isFeatureEnabled(featureClass)) {
            consumer()
        }
        return this
    }

    fun ui(consumer: (_FEATURE) -> Unit) {
        // Unlike use, there is no enabled check at call time: it waits for the first enabled
        // container, however late, and delivers its instance on the Android main thread.
        featureManager
            .getFeatureObservable(featureClass)
            .takeUntil(lifecycle)
            .filter { c: FeatureContainerOut -> c.enabled }
            .firstElement()
            .immediately()
            .map { c: FeatureContainerOut -> c.instance as _FEATURE }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({consumer(it)}, { errors.onNext(it) })
    }

    fun blocking(): _FEATURE? {
        // No enabled filter and no lifecycle bound: the first container is taken whatever its
        // state, and blockingGet holds the calling thread until the Maybe completes.
        val maybe = featureManager.getFeatureObservable(featureClass).firstElement()
        return maybe.immediately().blockingGet().instance as? _FEATURE
    }

    fun use(consumer: Consumer<_FEATURE>, error: Consumer<Throwable>): FeatureHelper<_FEATURE> {
        if (featureManager.isFeatureEnabled(featureClass)) {
            val maybe = featureManager
                .getFeatureObservable(featureClass)
                .takeUntil(lifecycle)
                .filter { c: FeatureContainerOut -> c.enabled }
                .firstOrError()
                .immediately()
                .map { c: FeatureContainerOut -> c.instance as _FEATURE }
                .timeout(1, TimeUnit.SECONDS)

            maybe.subscribe(consumer, error)
        }
        return this
    }

    fun wt(consumer: Consumer<_FEATURE>) {
        wt().subscribe(consumer, { errors.onNext(it) })
    }

    /**
     * Nothing is subscribed here; the caller must subscribe, and the stream emits at most one
     * instance before completing.
     */
    fun wt(): Observable<_FEATURE> {
        return featureManager
            .getFeatureObservable(featureClass)
            .takeUntil(lifecycle)
            .filter { c: FeatureContainerOut -> c.enabled }
            .take(1)
            .map { c: FeatureContainerOut -> c.instance as _FEATURE }
    }

    /**
     * Fires the action once, on the first container reporting the feature disabled, unless pause()
     * comes first.
     */
    fun onFeatureDisable(action: Consumer<FeatureContainerOut?>) {
        featureManager
            .getFeatureObservable(featureClass)
            .takeUntil(lifecycle)
            .filter { c: FeatureContainerOut -> !c.enabled }
            .take(1)
            .subscribe(action, { errors.onNext(it) })
    }

    fun onFeatureChanged(action: Consumer<FeatureContainerOut?>) {
        featureManager
            .getFeatureObservable(featureClass)
            .takeUntil(lifecycle)
            .subscribe(action)
    }

    fun onFeatureChangedObservable(): Observable<FeatureContainerOut> {
        return featureManager
            .getFeatureObservable(featureClass)
            .takeUntil(lifecycle)
    }

    /**
     * Pops once the feature is first seen disabled; a null activity makes the pop a no-op.
     */
    fun popOnDisable(activity: IFragmentPopper?) {
        featureManager
            .getFeatureObservable(featureClass)
            .compose(RxTracer.log<FeatureContainerOut>(TAG, "pop"))
            .takeUntil(lifecycle)
            .filter { c: FeatureContainerOut -> !c.enabled }
            .take(1)
            .subscribe({ featureContainerOut: FeatureContainerOut? -> activity?.popFragment() }, { errors.onNext(it) })
    }

    fun popOnHide(activity: IFragmentPopper?) {
        featureManager
            .getFeatureObservable(featureClass)
            .compose(RxTracer.log<FeatureContainerOut>(TAG, "pop"))
            .takeUntil(lifecycle)
            .filter { c: FeatureContainerOut -> !c.enabled || c.hide }
            .take(1)
            .subscribe({ featureContainerOut: FeatureContainerOut? -> activity?.popFragment() }, { errors.onNext(it) })
    }

    fun errors(): Observable<Throwable> {
        return errors
    }

    // Ends every subscription bound to this helper's lifecycle.
    fun pause() {
        lifecycle.onNext(0)
    }

    /**
     * Lets callers tie their own streams to pause(), ending them with this helper's subscriptions.
     */
    fun <T> bindToFeatureLifecycle(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream: Observable<T> ->
            upstream.takeUntil(
                lifecycle
            )
        }
    }

}
