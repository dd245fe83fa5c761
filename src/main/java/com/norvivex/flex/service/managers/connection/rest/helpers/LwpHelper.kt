/*
 * Hands callers an LwpManager or the lwpServer status codes, each reached through the first
 * RestServiceConnection that ConnectionManager publishes. The status-based methods all build on
 * connectionState. They and wt end when pause() pushes into lifecycle, while call is not bound to
 * lifecycle and relies on a one-second timeout instead.
 */
package com.norvivex.flex.service.managers.connection.rest.helpers

import com.norvivex.flex.R
import com.norvivex.flex.app.main.IWarnings
import com.norvivex.flex.loneworker.mvp.presenter.LwpManager
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.RestServiceConnection
import com.norvivex.flex.service.managers.connection.rest.LwpServerConnector
import com.norvivex.flex.utils.RxTracer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

// facade, hides ConnectionManager.getRestServiceConnection() from its clients
class LwpHelper {

    @JvmField
    val TAG = LwpHelper::class.java.simpleName

    /**
     * Resolved when the helper is built; throws NullPointerException if ConnectionManager is not
     * registered or has no connection stream.
     */
    @JvmField
    val restServiceConnection: Observable<RestServiceConnection> =
            ServiceManagers.get(ConnectionManager::class.java)?.restServiceConnection
                    ?: throw NullPointerException()

    /**
     * Keeps no past items, so pause() ends only the streams subscribed at that moment; later
     * subscriptions run until the next pause().
     */
    @JvmField
    val lifecycle = PublishSubject.create<Int>()    // unbinds queries from server

    /**
     * The timeout spans the whole chain, so a connection or manager not delivered within one
     * second reaches onError; the subscription is not kept anywhere.
     */
    fun call(consumer: Consumer<LwpManager>, onError: Consumer<Throwable>) {
        restServiceConnection
                .firstOrError()
                .map {
                    it.lwpServer
                }
                .flatMap {
                    it.lwpManager().firstOrError()
                }
                .timeout(1, TimeUnit.SECONDS)
                .subscribe(consumer, onError)
    }

    /**
     * Emits at most one LwpManager; the inner stream needs its own takeUntil because switchMap
     * keeps it running after the outer one completes.
     */
    fun wt(): Observable<LwpManager> =
            restServiceConnection
                    .take(1)
                    .takeUntil(lifecycle)
                    .map {
                        it.lwpServer
                    }
                    .switchMap {
                        it.lwpManager().take(1).takeUntil(lifecycle)
                    }

    /**
     * Repeated codes are dropped, e.g. statuses 1, 1, 9 arrive as 1, 9.
     */
    fun connectionState(): Observable<Int> =
            restServiceConnection
                    .take(1)
                    .takeUntil(lifecycle)
                    .map {
                        it.lwpServer
                    }
                    .switchMap {
                        it.getStatus().takeUntil(lifecycle)
                    }
                    .distinctUntilChanged()

    /**
     * True for status 0, ACTIVE and INACTIVE; any other code gives false.
     */
    fun connected(): Observable<Boolean> =
            connectionState()
                    .map {
                        it == 0
                                || it == LwpServerConnector.ACTIVE
                                || it == LwpServerConnector.INACTIVE
                    }

    fun lwpActived(): Observable<Boolean> =
            connectionState()
                    .map {
                        it == LwpServerConnector.ACTIVE
                    }

    /**
     * Errors are swallowed; dispose the result or call pause() to stop it.
     */
    fun whenDisabled(consumer: Consumer<Int>): Disposable =
            connectionState()
                    .filter {
                        it == 3
                    }
                    .subscribe(consumer) {
                        // ignore
                    }

    /**
     * The subscription is not returned, so only pause() or an ending status stream stops it; that
     * completion hides any warning shown.
     */
    fun disconnected(warnings: IWarnings?) {
        connectionState()
                .compose(RxTracer.log(TAG, "disconnected"))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // With null warnings nothing is shown; codes not listed leave the current
                    // warning unchanged.
                    if (warnings != null) {
                        when (it) {
                            0 -> warnings.hideWarning()

                            1 -> warnings.showWarning(
                                    R.string.lwp_warning_disconnected)

                            2 -> warnings.showWarning(
                                    R.string.lwp_warning_limit_exceeded)

                            3 -> warnings.showWarning(
                                    R.string.lwp_warning_disabled)

                            4 -> warnings.showWarning(
                                    R.string.lwp_warning_disabled_by_charging)

                            5 -> warnings.hideWarning()

                            LwpServerConnector.ACTIVE -> warnings.hideWarning()

                            LwpServerConnector.INACTIVE -> warnings.showWarning(
                                    R.string.lwp_warning_inactive)

                            8 -> warnings.showWarning(
                                    R.string.lwp_warning_inactive)

                            9 -> warnings.showWarning(
                                    R.string.lwp_warning_lost_network)
                        }
                    }
                }
                .doOnComplete {
                    warnings?.hideWarning()
                }
                .subscribe()
    }

    fun pause() {
        // Any value works; only the emission matters to takeUntil.
        lifecycle.onNext(0)
    }
}
