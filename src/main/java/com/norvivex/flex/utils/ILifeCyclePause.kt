/*
 * Contract for an owner whose pause ends bound streams and tracked disposables.
 */
package com.norvivex.flex.utils

import io.reactivex.disposables.Disposable

interface ILifeCyclePause {
    fun <T> bindToLifecycle(): LifecycleTransformer<T>
    fun pause()
    var disposer: Disposable
}
