/*
 * Tracks the device's own indoor position and the positions of other users. Own positions start
 * only when getOwnPositions is called: beacon measurements go through the network repo and are
 * stored in a replaying subject. The two server event streams are subscribed in init and both feed
 * one shared subject for other users. All subscriptions are bound to the lifecycle, and their
 * errors go to CrashSilentHandler. stopUpdates ends own tracking by pushing a timeout failure.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionTimeoutApi
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionUnknown
import com.norvivex.flex.features.indoor.common_entities.IndoorPositionContentCover
import com.norvivex.flex.features.indoor.presentation.interfaces.UserLocatingCase
import com.norvivex.flex.features.indoor.signal_sniffer.ISignalSniffer
import com.norvivex.flex.features.indoor.use_cases.interfaces.NetworkRepo
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class UserLocatingCaseImpl(private val signalSniffer: ISignalSniffer,
                           private val networkRepo: NetworkRepo,
                           private val userManager: UserManager?) : LifeCycle(), UserLocatingCase {

    /**
     * Holds the active own-position pipeline; it is lateinit, so it is checked with isInitialized
     * before any dispose.
     */
    private lateinit var mDisposable: Disposable

    /**
     * Read once at construction, so a later change of the current user is not picked up by the
     * filters below.
     */
    private val mCurrentUser = userManager?.currentUser

    /**
     * A BehaviorSubject replays the latest result, so late subscribers and lastKnownOwnPosition
     * get the most recent outcome at once.
     */
    private val mOwnPosition = BehaviorSubject.create<InResult<IndoorPositionContentCover>>()

    private val otherPositionsSubject: PublishSubject<IndoorPositionContentCover>


    override fun getOwnPositions(): Observable<InResult<IndoorPositionContentCover>> {
        // Disposing first stops repeated calls from stacking parallel beacon pipelines, while
        // every call returns the same subject.
        if (::mDisposable.isInitialized) mDisposable.dispose()
        // Failed measurements are dropped by the filter, so getOrDefault only unwraps successes.
        // flatMap lets overlapping resolve requests all emit, in the order their responses arrive.
        mDisposable = signalSniffer.beaconsObservable
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter { it.isSuccess }
                .map { it.getOrDefault(BeaconsMeasured.default) }
                .flatMap { findPosition(it) }
                .subscribe({ mOwnPosition.onNext(it) }, { CrashSilentHandler(it) })
        return mOwnPosition
    }

    /**
     * Before any own result has been emitted, this yields a failure carrying
     * IndoorExceptionUnknown.
     */
    override val lastKnownOwnPosition get() =

            if (mOwnPosition.hasValue()) mOwnPosition.value!!
            else InResult.failure(IndoorExceptionUnknown())


    private fun findPosition(beaconsResult: BeaconsMeasured): Observable<InResult<IndoorPositionContentCover>> {
        return networkRepo.resolvePosition(beaconsResult)
                .map {
                    // A success with null content, or a failure with no error, both become a
                    // failure with IndoorExceptionUnknown.
                    val tRes: InResult<IndoorPositionContentCover> =
                            if(it.isSuccess && it.getOrNull() != null) InResult.success(wrapIndoorPositionContent(it.getOrNull()!!))
                            else InResult.failure(it.getErrorOrNull() ?: IndoorExceptionUnknown())

                    tRes
                }
                .doOnDispose { InResult.failure<IndoorPositionContentCover>(IndoorExceptionTimeoutApi()) }
    }


    /**
     * The subject is hot and does not replay, so subscribers only see events that arrive after
     * they subscribe.
     */
    override fun getOthersPositions(): Observable<IndoorPositionContentCover> = otherPositionsSubject


    /**
     * Drops events that have no userId, as well as the current user's own events. If there is no
     * current user, every event with a userId passes.
     */
    private fun initOthersSse() {
        networkRepo
                .incomingEventPositions
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                // only positions of other users
                .filter { it.userId != null && it.userId != mCurrentUser?.id }
                .map { wrapIndoorPositionContent(it) }
                .subscribe(object : DisposableObserver<IndoorPositionContentCover>() {
                    override fun onNext(indoorPositionContentCover: IndoorPositionContentCover) {
                        otherPositionsSubject.onNext(indoorPositionContentCover)
                    }

                    override fun onError(throwable: Throwable) { CrashSilentHandler(throwable) }

                    override fun onComplete() {}
                })
    }


    /**
     * The filter runs per event, so the config is read each time. With no user or no flag set,
     * every emergency event is dropped.
     */
    private fun initEmergencySse() {
        networkRepo
                .incomingEventEmergency
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter { isReceiveEmergencyEnable }
                .map { wrapEmergencyEventData(it) }
                .subscribe(object : DisposableObserver<IndoorPositionContentCover>() {
                    override fun onNext(indoorPositionContentCover: IndoorPositionContentCover) {
                        otherPositionsSubject.onNext(indoorPositionContentCover)
                    }

                    override fun onError(throwable: Throwable) { CrashSilentHandler(throwable) }

                    override fun onComplete() {}
                })
    }


    private fun wrapIndoorPositionContent(content: IndoorPosition.Content) =
            IndoorPositionContentCover(content, hasUserEmergency(content))

    /**
     * A missing position becomes an empty Content carrying the event's userId, and a null active
     * becomes false.
     */
    private fun wrapEmergencyEventData(emData: EmergencyEventData) =
            IndoorPositionContentCover(
                    (emData.indoor_position ?: IndoorPosition.Content()).apply { userId = emData.userId },
                    emData.active ?: false,
                    true)


    private val isReceiveEmergencyEnable: Boolean
        get() {
            return mCurrentUser?.getBooleanConfig("crisis_team_member")
                    ?: false
        }


    /**
     * Gives false when the manager, the user or the channel is missing.
     */
    private fun hasUserEmergency(c: IndoorPosition.Content): Boolean {
        return userManager
                ?.getUser(c.userId!!)
                ?.channel
                ?.isEmergency
                ?: false
    }


    /**
     * Initializers run in declaration order, so mCurrentUser is already set and the subject exists
     * before the subscriptions that emit into it start.
     */
    init {
        otherPositionsSubject = PublishSubject.create()

        initOthersSse()
        initEmergencySse()
    }


    /**
     * The event streams for other users keep running; only own tracking stops, and it leaves a
     * timeout failure as the last known position.
     */
    override fun stopUpdates() {
        if (::mDisposable.isInitialized) mDisposable.dispose()

        mOwnPosition.onNext(InResult.failure(IndoorExceptionTimeoutApi()))
    }

    override fun clearErrorState() {
    }
}
