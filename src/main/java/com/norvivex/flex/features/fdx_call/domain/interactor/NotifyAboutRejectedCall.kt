package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NotifyAboutRejectedCall(
        schedulerProvider: BaseSchedulerProvider,
        val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(FdxCallFeature::class.java)
) : UseCase<Any, UseCase.None>(schedulerProvider) {

    /**
     * No replay: rejections emitted before a subscriber attaches are dropped.
     */
    private val subject = PublishSubject.create<Any>()

    override fun buildUseCaseObservable(params: None): Observable<Any> {
        // Relays each rejection into the subject. An upstream error is passed on and terminates
        // the subject, after which nothing more is emitted.
        fdxCallFeature.use { feature ->
            feature.interactor.onOutgoingCallRejected()
                    .doOnNext { subject.onNext(it) }
                    .doOnError { subject.onError(it) }
                    .subscribe()
        }

        return subject
    }

}
