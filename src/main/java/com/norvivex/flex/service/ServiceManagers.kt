package com.norvivex.flex.service

import android.content.Context
import android.content.res.Resources

import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.service.managers.IServiceManagerObserver
import com.norvivex.flex.utils.TrafficRecorder

import java.lang.ref.WeakReference

/**
 * Static facade over a single lazily created IServiceManagers; every method forwards to it.
 * Kotlin callers also look managers up as ServiceManagers[clazz] and ServiceManagers.get<T>().
 */
object ServiceManagers {

    @Volatile
    @JvmField
    var sManager: IServiceManagers? = null

    @JvmField
    var mContext: WeakReference<Context>? = null

    @JvmStatic
    fun getSManager(): IServiceManagers {
        // Double-checked locking; sManager is volatile, so the unlocked read sees a fully built
        // instance.
        if (sManager == null) {
            synchronized(ServiceManagers::class.java) {
                if (sManager == null)
                    sManager = ServiceManagersImpl(false, mContext!!.get()!!)
            }
        }

        return sManager!!
    }

    @JvmStatic
    fun createInstance(context: Context) {
        mContext = WeakReference(context)
        getSManager()
        // Clearing is only safe once sManager exists, because later calls never reach the creation
        // branch again.
        mContext!!.clear()
    }

    @JvmStatic
    fun getTrafficRecorder(): TrafficRecorder {
        return getSManager().getTrafficRecorder()
    }

    @JvmStatic
    operator fun <T : IServiceManager> get(managerClass: Class<T>): T? {
        return getSManager().get(managerClass)
    }

    inline fun <reified T : IServiceManager> get(): T? = get(T::class.java)

    @JvmStatic
    fun registerObserver(observer: IServiceManagerObserver) {
        getSManager().registerObserver(observer)
    }

    @JvmStatic
    fun unregisterObserver(observer: IServiceManagerObserver) {
        getSManager().unregisterObserver(observer)
    }

    @JvmStatic
    fun onConnectionStateChanged(state: Int, reason: Int, vararg data: Any) {
        getSManager().onConnectionStateChanged(state, reason, *data)
    }

    @JvmStatic
    fun start(ctx: Context, doSync: Boolean) {
        getSManager().start(ctx, doSync)
    }

    @JvmStatic
    fun stop() {
        getSManager().stop()
    }

    @JvmStatic
    fun isStarted(): Boolean {
        return getSManager().isStarted()
    }

    @JvmStatic
    fun getApplicationContext(): Context {
        return getSManager().getApplicationContext()
    }

    @JvmStatic
    fun getRecources(): Resources {
        return getApplicationContext().resources
    }

}
