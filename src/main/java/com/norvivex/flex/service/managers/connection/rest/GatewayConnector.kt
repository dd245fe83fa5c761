/*
 * Binds to a gateway service, looks up the server URL from server config, and connects the service
 * with REST parameters built from the connection config, device identifier and that URL. The
 * gateway's connection state becomes a boolean on `enabled`, and failures go to `errors`.
 * `connector` stays null until `connect` runs, so `gateway` and `disconnect` do nothing useful
 * before that call. `stop` ends the lifecycle and then disconnects.
 */
package com.norvivex.flex.service.managers.connection.rest

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.GatewayService
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.flex.Settings
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.connection.ConnectionConfig
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.errors.throwables.NoException
import com.norvivex.flex.utils.service.BoundService
import com.norvivex.flex.utils.service.IServiceConnector
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class GatewayConnector : LifeCycle() {
    companion object {
        val TAG = GatewayConnector::class.java.simpleName
        /**
         * Matches a leading ftp, ftps, http or https scheme followed by "://".
         */
        var pattern = Pattern.compile("^(?:f|ht)tps?:\\/\\/")
        var SRV_URI = "srv_uri"
    }

    var connector: IServiceConnector<GatewayService>? = null


    val errors = BehaviorSubject.create<Throwable>()

    val enabled = BehaviorSubject.createDefault(false)

    /**
     * Empty when there is no connector or bound service; otherwise only the service's first
     * gateway emission.
     */
    val gateway: Maybe<ConnectionGatewayManager>
        get() {
            connector?.service?.let {
                return it.flatMap { service -> service.gateway.firstElement() }
            }
            return Maybe.empty()
        }


    fun connect(context: Context, connectionConfig: ConnectionConfig) {
        Log.d(TAG, "=>connect CHECK_CONN called")
        connector = BoundService.connector(context, GatewayService::class.java)
        // If no value arrives within 3 seconds, the timeout emits "" so the URL falls back to the
        // config address. If ServerConfigManager is absent, the safe-call chain skips the
        // connection entirely.
        ServiceManagers.get(ServerConfigManager::class.java)?.waitConfig(SRV_URI)
            ?.subscribeOn(Schedulers.io())
            ?.compose(bindToLifecycle())
            ?.timeout(3, TimeUnit.SECONDS, Observable.just(""))
            ?.subscribe({
                val settings = Settings(context)
                settings.setServiceUrl(it.trim())
                initEmcManager(connectionConfig, context, it.trim())
            }, {
                errors.onNext(it)
            })
    }

    @SuppressLint("HardwareIds")
    private fun initEmcManager(inflater: ConnectionConfig, context: Context, srvUrl: String){
        Log.d(TAG, "initEmcManager() CHECK_CONN called")
        val restConfig = inflater.getRestConfig()
        // Without CALL_PHONE permission this returns silently: nothing connects and neither
        // `enabled` nor `errors` receives a value.
        if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val imei = Utils.getIMEI(context)
        var url = if (srvUrl.isEmpty()) "https://"+inflater.address+":4000" else srvUrl
        // Default to http:// when the URL carries no scheme
        var m = pattern.matcher(url)
        if (!m.find()) url = "http://$url"

        // Only the first REST config emission is used.
        restConfig.take(1).subscribe { bru ->
            val parameters = RestParameters(bru, url, imei)
            connector?.service?.subscribe { service ->
                val trafficRecorder = ServiceManagers.getTrafficRecorder()
                service.connect(parameters, trafficRecorder)
                service.gateway
                        .compose(bindToLifecycle())
                        .switchMap { it!!.eventsRepository.connectionState }
                        .map { it != 0 }
                        .subscribe({
                            enabled.onNext(it)
                        }, {
                            errors.onNext(it)
                        })
            }
            errors.onNext(NoException())
        }
    }

    fun disconnect() {
        connector?.service?.subscribe { it.disconnect() }
        connector?.complete()
        enabled.onNext(false)
        gateway.subscribe { it.stop() }
    }

    override fun stop() {
        super.stop()
        disconnect()
    }
}
