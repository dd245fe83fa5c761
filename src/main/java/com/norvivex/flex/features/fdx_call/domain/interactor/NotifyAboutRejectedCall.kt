/*
 * Relays rejected outgoing calls as untyped items. Each build subscribes to
 * onOutgoingCallRejected, forwards its items and errors into one shared PublishSubject and returns
 * that subject. Disposing the returned stream ends the upstream subscription made by that build.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class NotifyAboutRejectedCall(
        schedulerProvider: BaseSchedulerProvider,
        val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(FdxCallFeature::class.java)
) : UseCase<Any, UseCase.None>(schedulerProvider) {

    private val subject = PublishSubject.create<Any>()

    private var upstream: Disposable? = null

    override fun buildUseCaseObservable(params: None): Observable<Any> {
        // Dropping the previous upstream first keeps repeated builds from feeding the shared
        // subject twice.
        upstream?.dispose()
        // The doOnDispose lambda captures this local, so it disposes only this build's
        // subscription and not a later one.
        var disposable: Disposable? = null
        fdxCallFeature.use { feature ->
            disposable = feature.interactor.onOutgoingCallRejected()
                    .subscribe({ subject.onNext(it) }, { subject.onError(it) })
        }
        upstream = disposable

        return subject.doOnDispose { disposable?.dispose() }
    }

}
