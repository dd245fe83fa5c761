/*
 * Extends LifeCycle with binding per view. Streams bound through bindToViewLifecycle end on stop()
 * or when unbindView is called with the same view instance.
 */
package com.norvivex.flex.utils

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.subjects.PublishSubject

open class Presenter: LifeCycle(), IPresenter {
    private val lifecycleViewSubject: PublishSubject<Any> = PublishSubject.create()

    override fun unbindView(view: Any) {
        lifecycleViewSubject.onNext(view)
    }

    inner class LifecycleViewTransformer<T>(val view: Any): ObservableTransformer<T,T> {
        override fun apply(upstream: Observable<T>): ObservableSource<T> {
            // An identity check, so unbinding one view never ends streams bound to a different
            // object, even an equal one.
            return upstream.takeUntil(lifecycleSubject).takeUntil(lifecycleViewSubject.filter { it === view })
        }
    }

    override fun <T> bindToViewLifecycle(view: Any): LifecycleViewTransformer<T> {
        return LifecycleViewTransformer(view)
    }

    override fun stop() {
        super.stop()
        // Runs after super.stop(), so the bound streams have already been told to end.
        lifecycleViewSubject.onComplete()
    }
}
