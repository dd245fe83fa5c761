package com.norvivex.flex.common

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A ViewModel whose subscriptions, set through setDisposer, are disposed when it is cleared.
 */
open class DisposableViewModel : ViewModel() {

    private val disposer = CompositeDisposable()

    fun setDisposer(disposable: Disposable) {
        disposer.add(disposable)
    }

    override fun onCleared() {
        disposer.dispose()
        super.onCleared()
    }
}
