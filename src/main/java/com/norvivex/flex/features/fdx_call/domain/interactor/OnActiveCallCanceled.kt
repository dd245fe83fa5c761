/*
 * Reacts to the interactor listener's active-call-canceled events. Each canceled User first
 * triggers interactor.endCall and is then pushed into a PublishSubject, which
 * buildUseCaseObservable returns.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class OnActiveCallCanceled(
        schedulerProvider: BaseSchedulerProvider,
        val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(FdxCallFeature::class.java)
) : UseCase<User, UseCase.None>(schedulerProvider) {

    private val subject = PublishSubject.create<User>()

    override fun buildUseCaseObservable(params: None): Observable<User> {
        fdxCallFeature.use { feature ->
            feature.interactor.listener.onActiveCallCanceled()
                    .doOnNext { feature.interactor.endCall() }
                    .doOnNext { subject.onNext(it) }
                    .doOnError { subject.onError(it) }
                    .subscribe()
        }

        return subject
    }

}
