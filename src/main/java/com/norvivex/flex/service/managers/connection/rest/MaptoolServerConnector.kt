/*
 * Builds a MaptoolManager from the first user-properties value after connect() and hands it to
 * subscribers of mapToolManager, which replays the current instance before any later ones.
 * disconnect() cancels a pending wait for properties and stops and drops the manager; stop() runs
 * it after the base lifecycle stop.
 */
package com.norvivex.flex.service.managers.connection.rest

import com.norvivex.connectiongateway.IConnectionGateway
import com.norvivex.flex.maptool.MaptoolManager
import com.norvivex.flex.utils.IterableUtils
import com.norvivex.flex.utils.LifeCycle
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class MaptoolServerConnector : LifeCycle() {
    internal var maptool: MaptoolManager? = null

    internal var maptoolSubject: PublishSubject<MaptoolManager> = PublishSubject.create()

    private var connectionDisposable: Disposable? = null

    val mapToolManager: Observable<MaptoolManager>
        get() = maptoolSubject.startWith(IterableUtils.notNullArray(maptool))

    fun connect(connectionGateway: IConnectionGateway) {
        // firstElement takes a single properties value, so later property changes don't rebuild
        // the manager.
        connectionDisposable = connectionGateway
                .connectionRepository
                .userProperties
                .firstElement()
                .subscribe(
                        { properties ->
                            maptool = MaptoolManager(connectionGateway, properties)

                            maptoolSubject.onNext(maptool!!)
                        },
                        Throwable::printStackTrace
                )
    }

    fun disconnect() {
        connectionDisposable?.dispose()
        connectionDisposable = null
        // Clearing maptool means later mapToolManager subscribers get no replayed instance until
        // the next connect.
        if (null != maptool) maptool!!.stop()
        maptool = null
    }

    override fun stop() {
        super.stop()
        disconnect()
    }
}
