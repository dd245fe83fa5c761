/*
 * Forwards incoming-call-rejected Users from the interactor listener into a PublishSubject and
 * returns that subject from buildUseCaseObservable. Errors are passed to the subject too.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class OnIncomingCallRejected(
        schedulerProvider: BaseSchedulerProvider,
        val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(FdxCallFeature::class.java)
) : UseCase<User, UseCase.None>(schedulerProvider) {

    private val subject = PublishSubject.create<User>()

    override fun buildUseCaseObservable(params: None): Observable<User> {
        fdxCallFeature.use { feature ->
            feature.interactor.listener.onIncomingCallRejected()
                    .doOnNext { subject.onNext(it) }
                    .doOnError { subject.onError(it) }
                    .subscribe()
        }

        return subject
    }
}
