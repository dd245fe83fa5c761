/*
 * Declares the contract for a holder of service managers: it provides an application context, a
 * traffic recorder and started/local flags, looks managers up by class, and passes
 * connection-state changes to registered observers.
 */
package com.norvivex.flex.service

import android.content.Context

import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.service.managers.IServiceManagerObserver
import com.norvivex.flex.utils.TrafficRecorder

interface IServiceManagers {

    fun getApplicationContext(): Context
    fun getTrafficRecorder(): TrafficRecorder
    fun isStarted(): Boolean
    fun isLocal(): Boolean

    fun start(applicationContext: Context, local: Boolean)
    fun stop()

    fun <T : IServiceManager> get(clazz: Class<T>): T

    fun onConnectionStateChanged(state: Int, reason: Int, vararg args: Any)

    fun registerObserver(observer: IServiceManagerObserver)
    fun unregisterObserver(observer: IServiceManagerObserver)
}
