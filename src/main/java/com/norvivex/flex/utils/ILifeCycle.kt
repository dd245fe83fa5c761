/*
 * Contract for an owner whose stop ends bound streams and tracked disposables.
 */
package com.norvivex.flex.utils

import io.reactivex.disposables.Disposable

interface ILifeCycle {
    fun <T> bindToLifecycle(): LifecycleTransformer<T>
    fun init()
    fun stop()
    var disposer: Disposable
}
