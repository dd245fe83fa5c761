/*
 * Feeds emergency events and errors to a list view through subjects. A live gateway stream wraps
 * each event in a one-item list, and paged requests emit whole pages; both push into the events
 * subject. Failures are converted to business errors for the error subject, and each source
 * resubscribes five seconds after a failure. bindView forwards both subjects on the main thread
 * until unbindView fires.
 */
package com.norvivex.flex.features.emergency_journal.presenter

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.loneworker.mvp.view.LwpListView
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.utils.base.BasePresenter
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import com.norvivex.flex.utils.errors.ThrowableConverter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class EmcListPresenter : BasePresenter<LwpListView> {
    /**
     * BehaviorSubject replays the latest collection, so a view bound later still receives the most
     * recent batch.
     */
    private val emergencyEvents = BehaviorSubject.create<Collection<EmergencyEventData>>()
    private val errors = PublishSubject.create<BaseBusinessThrowable>()
    /**
     * Any emission ends both view subscriptions through takeUntil in bindView.
     */
    private val unsubscriber = PublishSubject.create<Long>()
    private val gatewayHelper = GatewayHelper()

    private val disposer = CompositeDisposable()

    init {
        // On failure, report the error and resubscribe after 5 seconds
        gatewayHelper.emergencyEvents()
                .map { arrayListOf(it) }
                .doOnNext { emergencyEvents.onNext(it) }
                .doOnError { errors.onNext(ThrowableConverter.convertToBusiness(it)) }
                .retryWhen { errors -> errors.flatMap { _ -> Observable.timer(5, TimeUnit.SECONDS) } }
                .subscribe()
    }

    /**
     * Requests one page of PAGE_SIZE items; for example, page 2 asks for 10 events.
     */
    fun loadMoreItems(page: Int) {
        gatewayHelper.call(
                { manager ->
                    manager.emergencyRequests.getEmergencyEvents(page, PAGE_SIZE)
                            .doOnError { errors.onNext(ThrowableConverter.convertToBusiness(it)) }
                            .retryWhen { errors -> errors.flatMap { _ -> Observable.timer(5, TimeUnit.SECONDS) } }
                            .subscribe {
                                // The page goes out as one collection, so the view gets it in a
                                // single addEvents call.
                                emergencyEvents.onNext(it.emergencyEvents)
                            }
                },
                { errors.onNext(ThrowableConverter.convertToBusiness(it)) }
        )
    }

    override fun bindView(view: LwpListView) {
        disposer.add(emergencyEvents
                .takeUntil(unsubscriber)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.addEvents(it) })

        disposer.add(errors
                .takeUntil(unsubscriber)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.onError(it) })
    }

    override fun unbindView() {
        // Only the emission matters here; the value is never read.
        unsubscriber.onNext(0L)
    }

    companion object {
        /**
         * Number of events requested per page.
         */
        const val PAGE_SIZE = 10
    }
}
