/*
 * Adds to ILifeCycle streams that end when one given view is unbound.
 */
package com.norvivex.flex.utils

interface IPresenter: ILifeCycle {
    fun <T> bindToViewLifecycle(view: Any): Presenter.LifecycleViewTransformer<T>
    fun unbindView(view: Any)
}
