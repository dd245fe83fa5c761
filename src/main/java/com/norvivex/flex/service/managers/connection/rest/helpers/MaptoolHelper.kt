/*
 * Hands MaptoolManager, or its guardTourPresenter, to callbacks once the first
 * RestServiceConnection from ConnectionManager delivers its maptool server's manager. The callback
 * methods each store their subscription in disposer, inherited from LifeCyclePause, so it holds
 * only the most recent one, while wt() is bound to that base class's lifecycle instead. Failures
 * go to the caller's onError or, for the one-argument overloads, to the errors subject.
 */
package com.norvivex.flex.service.managers.connection.rest.helpers

import com.norvivex.flex.maptool.MaptoolManager
import com.norvivex.flex.maptool.presenter.GuardTourPresenter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.RestServiceConnection
import com.norvivex.flex.utils.LifeCyclePause
import com.norvivex.flex.utils.immediately
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

// facade, hides ConnectionManager.getRestServiceConnection() from its clients
// client not need to subscribe on ConnectionManager.getRestServiceConnection() and doing unnecessary routine

class MaptoolHelper: LifeCyclePause() {

    @JvmField
    val restServiceConnection: Observable<RestServiceConnection> =
            ServiceManagers.get(ConnectionManager::class.java)?.restServiceConnection
                    ?: throw NullPointerException()

    /**
     * Only subscribers present when a failure occurs receive it; nothing is replayed.
     */
    @JvmField
    val errors = PublishSubject.create<Throwable>()

    fun call(consumer: Consumer<MaptoolManager>, onError: Consumer<Throwable>) {
        disposer = callOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .immediately()
                .subscribe(consumer, onError)
    }

    /**
     * Passes a one-argument Consumer, so this resolves to the overload that reports failures
     * through errors rather than a callback.
     */
    fun call(function: ((MaptoolManager) -> Unit)) {
        call(Consumer<MaptoolManager> {
            function(it)
        })
    }

    fun call(consumer: Consumer<MaptoolManager>) {
        val disposable = restServiceConnection
                .firstOrError()
                .immediately()
                .flatMap {
                    it.maptoolServer.mapToolManager.firstOrError()
                }
                .subscribe(
                        consumer,
                        Consumer<Throwable> {
                            errors.onNext(it)
                        })

        disposer = disposable
    }

    /**
     * Unlike call, no main-thread observeOn is applied here.
     */
    fun gtPresenter(consumer: Consumer<GuardTourPresenter>, onError: Consumer<Throwable>) {
        val disposable =
                callOrError()
                        .map { maptool ->
                            maptool.guardTourPresenter
                        }
                        .subscribe(consumer, onError)

        disposer = disposable
    }

    fun wt(): Observable<MaptoolManager> =
            restServiceConnection
                    .take(1)
                    .compose(bindToLifecycle())
                    .switchMap {
                        it.maptoolServer.mapToolManager
                                .compose(bindToLifecycle())
                                .take(1)
                    }

    /**
     * firstOrError fails with NoSuchElementException if either stream completes without emitting,
     * so an empty connection or manager stream reaches onError rather than going silent.
     */
    private fun callOrError(): Single<MaptoolManager> =
            restServiceConnection
                    .firstOrError()
                    .flatMap {
                        it.maptoolServer.mapToolManager.firstOrError()
                    }
                    .immediately()
}
