/*
 * Base presentation model that collects a bound view's Rx subscriptions in one composite.
 * unBindView clears them and leaves the composite usable for the next bind, while stop disposes it
 * for good.
 */
package com.norvivex.flex.features.my_norvivex

import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IFeature

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class ShortcutsBasePM<VIEW, FEATURE : IFeature>(featureClass: Class<FEATURE>) {

    protected val feature = FeatureHelper(featureClass)
    private val disposables = CompositeDisposable()

    open fun bindView(view: VIEW) {}

    open fun unBindView() {
        disposables.clear()
    }

    open fun stop() {
        disposables.dispose()
    }

    // Assigning a disposable adds it to the composite cleared on unbind
    protected var disposer: Disposable
        get() = disposables
        set(value) {
            disposables.add(value)
        }

    /**
     * Renamed on the JVM because this extension and the disposer property setter would otherwise
     * have the same signature.
     */
    @JvmName("addDisposer")
    protected fun Disposable.setDisposer() { disposer = this }
}
