/*
 * Publishes this device's location to the map tool and sends it to the gateway at a throttled
 * rate. updateOwnLocation pushes each fix into a BehaviorSubject and forwards it to the map tool
 * helper. startGpsSendingWithThrottle subscribes to that subject twice. One subscription sends the
 * last fix of each window of the given seconds. The other sends the first fix at once. Both
 * convert the fix to MaptoolPosition and call send on the io scheduler. stop completes the
 * subject, which ends both subscriptions.
 */
package com.norvivex.flex.features.share_location

import android.location.Location
import android.util.Log
import com.norvivex.connectiongateway.retrofit.beans.MaptoolPosition
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.connection.rest.helpers.MaptoolHelper
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxTracer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class ShareLocationInteractor : LifeCycle() {
    companion object {
        val TAG = ShareLocationInteractor::class.java.simpleName
    }

    private val gatewayHelper = GatewayHelper()

    /**
     * Keeps the latest fix and replays it to new subscribers, so the first-element subscription
     * sends at once if a fix is already known. If no fix is known yet, it waits for the first one.
     */
    private val locationPublishSubject = BehaviorSubject.create<Location>()

    private val mapToolHelper = MaptoolHelper()

    private var locationDispose: Disposable? = null

    fun updateOwnLocation(location: Location) {
        Log.d(TAG, "updateOwnLocation($location) called ")

        locationPublishSubject.onNext(location)
        mapToolHelper.call(
            {
                it.updateOwnLocation(location)
            }
        )
    }

    fun startGpsSendingWithThrottle(gpsThrottleSeconds: Int) {
        Log.d(TAG, "startGpsSendingWithThrottle($gpsThrottleSeconds) called")

        // Disposes the earlier throttled subscription so that repeated calls do not stack up
        // several senders.
        locationDispose?.apply {
            if (!isDisposed) dispose()
        }

        // throttleLast emits only the newest fix at the end of each period. With 10 seconds and
        // fixes at 1 s, 4 s and 8 s, only the 8 s fix is sent, at 10 s.
        locationDispose = locationPublishSubject
                .compose(RxTracer.log(TAG, "1"))
                .throttleLast(gpsThrottleSeconds.toLong(), TimeUnit.SECONDS)
                .map { MaptoolPosition(it) }
                .compose(bindToLifecycle())
                .compose(RxTracer.log(TAG, "2"))
                .observeOn(Schedulers.io())
                .subscribe({
                    send(it)
                }, {
                    Log.e(TAG, "location send: ", it)
                })

        // Send the first known location right away, without waiting for the throttle window
        val dispose = locationPublishSubject
                .firstElement()
                .map { MaptoolPosition(it) }
                .observeOn(Schedulers.io())
                .subscribe({
                    send(it)
                }, {
                    Log.e(TAG, "location send: ", it)
                })
        disposer = dispose
    }

    fun send(position: MaptoolPosition) {
        Log.d(TAG, "send($position) called")
        // The inner error handler logs failures of the sendPosition request. The second lambda is
        // the error callback given to gatewayHelper.call.
        gatewayHelper.call(
                {
                    disposer = (
                            it.getMapRequests().sendPosition(position)
                                    .compose(bindToLifecycle())
                                    .subscribe({
                                        Log.d(TAG, "send response: ${it.message} ${it.success}")
                                    }, {
                                        Log.e(TAG, "send1: ", it)
                                    })
                    )
                },
                {
                    Log.e(TAG, "send2: ", it)
                }
        )
    }

    override fun stop() {
        Log.d(TAG, "stop() called")
        super.stop()
        // A completed BehaviorSubject ignores later onNext calls. After stop, updateOwnLocation
        // sends nothing more through this path, and a new startGpsSendingWithThrottle only sees
        // completion.
        locationPublishSubject.onComplete()
        mapToolHelper.pause()
    }
}
