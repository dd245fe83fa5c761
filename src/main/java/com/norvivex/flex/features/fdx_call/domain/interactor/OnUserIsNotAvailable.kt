/*
 * Relays the call feature's "user not available" events into a use case stream. Building the
 * observable subscribes to the listener inside fdxCallFeature.use and forwards each user and error
 * into one PublishSubject, which it returns. Disposing the returned stream also disposes that
 * listener subscription.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class OnUserIsNotAvailable(
  schedulerProvider: BaseSchedulerProvider,
  val fdxCallFeature: FeatureHelper<FdxCallFeature> =
    FeatureHelper(FdxCallFeature::class.java)
) : UseCase<User, UseCase.None>(schedulerProvider) {
  private val subject: PublishSubject<User> = PublishSubject.create()
  private var listenerDisposable: Disposable? = null
  override fun buildUseCaseObservable(params: None): Observable<User> {
    // Rebuilding drops the previous listener subscription so only one feeds the subject, but the
    // subject is kept, so earlier subscribers still receive new users.
    listenerDisposable?.dispose()
    fdxCallFeature.use {
      listenerDisposable = it.interactor.listener.onUserIsNotAvailable()
        .doOnNext {
          subject.onNext(it)
        }
        .doOnError {
          subject.onError(it)
        }
        .subscribe()
    }

    // A PublishSubject replays nothing, so users emitted before a subscriber attaches are lost.
    return subject.doOnDispose { listenerDisposable?.dispose() }
  }
}
