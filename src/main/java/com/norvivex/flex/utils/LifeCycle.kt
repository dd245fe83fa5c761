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
        dispose.add(value)
      }


    var lifecycleSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    inner class InnerLifecycleTransformer<T>(): LifecycleTransformer<T> {
        override fun apply(upstream: Observable<T>): ObservableSource<T> {
            return upstream.takeUntil(lifecycleSubject)
        }
        override fun apply(upstream: Single<T>): SingleSource<T> {
            return upstream.takeUntil(lifecycleSubject.firstOrError())
        }
    }

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> {
        return InnerLifecycleTransformer()
    }

    override fun stop() {
        lifecycleSubject.onNext(true)
        lifecycleSubject.onComplete()
        dispose.dispose()
    }
}
