/*
 * Relays the call feature's active-user lists through one BehaviorSubject that the use case owns,
 * so a new subscriber gets the latest list at once. Each build opens the feature, drops the
 * previous upstream subscription and subscribes again, while the same subject serves every build.
 * Disposing the returned stream also disposes the upstream.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class GetCallActiveUsers(
    schedulerProvider: BaseSchedulerProvider,
    private val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(
        FdxCallFeature::class.java
    )
) : UseCase<List<User>, UseCase.None>(schedulerProvider) {

    /**
     * Shared by every build; it keeps only the most recent list.
     */
    private val subject: BehaviorSubject<List<User>> = BehaviorSubject.create()

    private var upstreamDisposable: Disposable? = null

    override fun buildUseCaseObservable(params: None): Observable<List<User>> {
        // Every build subscribes to the feature again, replacing the previous subscription that
        // feeds this one subject.
        fdxCallFeature.use {
            upstreamDisposable?.dispose()
            upstreamDisposable = it.interactor.activeUsersObservable
                .doOnNext { subject.onNext(it) }
                .doOnError { subject.onError(it) }
                .subscribe()
        }
        // Once an upstream error reaches the subject, the subject is terminated, and later builds
        // hand out a subject that only repeats that error.
        return subject.doOnDispose { upstreamDisposable?.dispose() }
    }

}
