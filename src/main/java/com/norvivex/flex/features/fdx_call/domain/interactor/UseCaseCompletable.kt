/*
 * Completable form of UseCase: subclasses build the Completable and run schedules subscription on
 * io and completion on ui, without tracking subscriptions.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import io.reactivex.Completable

abstract class UseCaseCompletable<in Params>(
  private val schedulerProvider: BaseSchedulerProvider
) {

  abstract fun buildUseCaseObservable(params: Params): Completable

  /**
   * Nothing is subscribed here; the caller subscribes and owns disposal.
   */
  fun run(params: Params): Completable {
    return buildUseCaseObservable(params)
      .subscribeOn(schedulerProvider.io())
      .observeOn(schedulerProvider.ui())
  }

  class None
}
