/*
 * Presenter contract: attach a view of type T, later detach it.
 */
package com.norvivex.flex.utils.base

interface BasePresenter<in T> {

    fun bindView(view: T)

    fun unbindView()

}
