package com.norvivex.flex.common

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Keeps the subscriptions of its subclass in one CompositeDisposable, disposed together by
 * getDisposer().dispose(). A subscription set after that starts a new composite.
 */
open class Disposer {

    private var disposer = CompositeDisposable()

    fun setDisposer(disposable: Disposable) {
        if (disposer.isDisposed) {
            disposer = CompositeDisposable()
        }
        disposer.add(disposable)
    }

    fun getDisposer(): CompositeDisposable = disposer
}
