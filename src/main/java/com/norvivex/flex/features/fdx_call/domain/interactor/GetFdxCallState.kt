/*
 * Exposes the call session state from the call feature's interactor through one BehaviorSubject,
 * so each subscriber first gets the latest state. Each build subscribes to the interactor's
 * current-state stream again and disposes the previous subscription. The subject stays the same
 * across builds.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.utils.state_mashine.SessionState
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class GetFdxCallState(
    schedulerProvider: BaseSchedulerProvider,
    private val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(
        FdxCallFeature::class.java
    )
) : UseCase<SessionState, UseCase.None>(schedulerProvider) {

    private val subject: BehaviorSubject<SessionState> = BehaviorSubject.create()

    private var disposable: Disposable? = null

    override fun buildUseCaseObservable(params: None): Observable<SessionState> {
        // Each build replaces the previous upstream subscription feeding this same subject.
        disposable?.dispose()
        fdxCallFeature.use {
            it.interactor.getCurrentCallState()
                .doOnNext { subject.onNext(it) }
                .doOnError { subject.onError(it) }
                .subscribe()
                .also { d -> disposable = d }
        }
        // Disposing this stream leaves the upstream running until the next build replaces it,
        // unlike the user-list use cases.
        return subject
    }

}
