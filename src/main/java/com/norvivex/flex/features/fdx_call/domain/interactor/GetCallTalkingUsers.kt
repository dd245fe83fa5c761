/*
 * Forwards the talking-user lists from the call feature's listener through one PublishSubject
 * owned by the use case. Each build disposes the earlier upstream before subscribing again, so one
 * subscription at a time feeds the subject. Subscribers see only lists emitted after they
 * subscribe.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class GetCallTalkingUsers(
    schedulerProvider: BaseSchedulerProvider,
    private val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(
        FdxCallFeature::class.java
    )
) : UseCase<List<User>, UseCase.None>(schedulerProvider) {

    private val subject: PublishSubject<List<User>> = PublishSubject.create()

    private var upstream: Disposable? = null

    override fun buildUseCaseObservable(params: None): Observable<List<User>> {
        upstream?.dispose()
        fdxCallFeature.use {
            it.interactor.listener.talkingUsersObservable
                .doOnNext { subject.onNext(it) }
                .doOnError { subject.onError(it) }
                .subscribe()
                .also { upstream = it }
        }
        // The upstream is shared, so disposing any returned stream stops delivery to all other
        // subscribers of the subject as well.
        return subject.doOnDispose { upstream?.dispose() }
    }

}
