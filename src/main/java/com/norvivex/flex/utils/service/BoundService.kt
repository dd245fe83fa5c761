package com.norvivex.flex.utils.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import io.reactivex.Maybe
import io.reactivex.subjects.BehaviorSubject

/**
 * Binds a local service of this app (BIND_AUTO_CREATE). Its binder hands the service out through
 * getService(), as the LocalBinder of each of the app's bound services does.
 */
class BoundService<T : Any> private constructor(
        private val context: Context,
        private val clazz: Class<T>) : IServiceConnector<T>, ServiceConnection {

    companion object {

        @JvmStatic
        fun <T : Any> connector(context: Context, clazz: Class<T>): IServiceConnector<T> {
            val connector = BoundService(context.applicationContext, clazz)
            connector.context.bindService(Intent(connector.context, clazz), connector, Context.BIND_AUTO_CREATE)
            return connector
        }
    }

    private val subject = BehaviorSubject.create<T>()

    /**
     * Completes empty when the connector is completed before the service is bound.
     */
    override val service: Maybe<T>
        get() = subject.firstElement()

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        subject.onNext(clazz.cast(binder.javaClass.getMethod("getService").invoke(binder)))
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }

    override fun complete() {
        if (!subject.hasComplete()) {
            context.unbindService(this)
            subject.onComplete()
        }
    }
}
