package com.norvivex.connectiongateway

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.errors.throwables.ServerNameSyntaxException
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Bound service that holds the app's connection to the gateway. connect() opens one at the given
 * parameters (and tells the gateway so), gateway replays the current one to every subscriber, and
 * disconnect() tells the gateway and stops it. Unbinding the last client stops it as well.
 */
class GatewayService : Service() {

    inner class LocalBinder : Binder() {
        val service: GatewayService
            get() = this@GatewayService
    }

    private val binder = LocalBinder()

    private val gatewaySubject = BehaviorSubject.create<ConnectionGatewayManager>()

    val gateway: Observable<ConnectionGatewayManager>
        get() = gatewaySubject

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * A server address that does not parse is logged and leaves no gateway.
     */
    fun connect(restParameters: RestParameters, trafficRecorder: ITrafficRecorder) {
        gatewaySubject.value?.stop()
        try {
            val manager = ConnectionGatewayManager(restParameters, trafficRecorder)
            manager.pong.connect()
            gatewaySubject.onNext(manager)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "connect: bad server address ${restParameters.serverUrl}", e)
        } catch (e: ServerNameSyntaxException) {
            Log.e(TAG, "connect: bad server address ${restParameters.serverUrl}", e)
        }
    }

    fun disconnect() {
        gatewaySubject.value?.pong?.disconnect()
    }

    override fun onDestroy() {
        gatewaySubject.value?.stop()
        super.onDestroy()
    }

    companion object {
        private val TAG = GatewayService::class.java.simpleName
    }
}
