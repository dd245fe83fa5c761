/*
 * A battery manager is started with a Context, stopped, and exposes its charging state as an
 * Observable.
 */
package com.norvivex.flex.service.managers.battery

import android.content.Context

import com.norvivex.flex.service.managers.IServiceManager

import io.reactivex.Observable

interface IBatteryManager : IServiceManager
{
    fun start(context: Context)
    fun stop()

    val charging: Observable<Boolean>
}
