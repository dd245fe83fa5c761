/*
 * Relays busy outgoing calls from the call feature's interactor to callers as Users.
 * buildUseCaseObservable subscribes to onOutgoingCallIsBusy, pushes each item and error into a
 * PublishSubject and returns that subject. Disposing the returned stream also disposes the
 * upstream subscription kept in disposer.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class NotifyAboutBusyCall(
        schedulerProvider: BaseSchedulerProvider,
        val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(FdxCallFeature::class.java)
) : UseCase<User, UseCase.None>(schedulerProvider) {

    /**
     * A PublishSubject replays nothing, so a busy user that arrives before anyone subscribes to
     * the returned stream is lost.
     */
    private val subject = PublishSubject.create<User>()
    private lateinit var disposer: Disposable

    override fun buildUseCaseObservable(params: None): Observable<User> {
        fdxCallFeature.use { feature ->
            disposer = feature.interactor.onOutgoingCallIsBusy()
                    .doOnNext { subject.onNext(it) }
                    .doOnError { subject.onError(it) }
                    .subscribe()
        }

        return subject
                .doOnDispose { disposer.dispose() }
    }

}
