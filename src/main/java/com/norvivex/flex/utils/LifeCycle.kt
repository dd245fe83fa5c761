/*
 * Ties Rx streams and disposables to one stop() call. Streams bound with bindToLifecycle end when
 * stop() emits on lifecycleSubject, and each Disposable given to the disposer setter or its
 * extension forms goes into one CompositeDisposable that stop() disposes. stop() works once: the
 * subject completes and the composite stays disposed.
 */
package com.norvivex.flex.utils

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

open class LifeCycle : ILifeCycle {
    override fun init() {}
    private val dispose = CompositeDisposable()

    override var disposer: Disposable
      get() = dispose
      set(value) {
        // Assignment adds rather than replaces, so setting disposer twice keeps both disposables.
        dispose.add(value)
      }

    /**
     * The call forms of the disposer setter that the subclasses use: each adds to the same
     * composite, disposed by stop().
     */
    @JvmName("addDisposer")
    fun setDisposer(value: Disposable) {
        dispose.add(value)
    }

    @JvmName("addToDisposer")
    fun Disposable.setDisposer() {
        dispose.add(this)
    }

    fun Disposable.toDisposer() {
        dispose.add(this)
    }


    var lifecycleSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    inner class InnerLifecycleTransformer<T>(): LifecycleTransformer<T> {
        override fun apply(upstream: Observable<T>): ObservableSource<T> {
            return upstream.takeUntil(lifecycleSubject)
        }
        override fun apply(upstream: Single<T>): SingleSource<T> {
            // Single.takeUntil reports the stop signal as a CancellationException error, not as a
            // success.
            return upstream.takeUntil(lifecycleSubject.firstOrError())
        }
    }

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> {
        return InnerLifecycleTransformer()
    }

    override fun stop() {
        lifecycleSubject.onNext(true)
        lifecycleSubject.onComplete()
        // Disposables added after this are disposed by the composite as soon as they are added.
        dispose.dispose()
    }
}
