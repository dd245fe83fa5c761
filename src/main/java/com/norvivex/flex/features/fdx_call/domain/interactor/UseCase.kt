/*
 * Base class for reactive use cases: subclasses supply buildUseCaseObservable, and both run
 * overloads subscribe on the io scheduler and deliver on the ui scheduler. The observer overload
 * keeps its subscription so dispose() can end them all; the other overload leaves subscribing and
 * disposal to the caller.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver

abstract class UseCase<T, in Params>(
  private val schedulerProvider: BaseSchedulerProvider
) {

  private val disposables: CompositeDisposable = CompositeDisposable()

  abstract fun buildUseCaseObservable(params: Params): Observable<T>

  fun run(observer: DisposableObserver<T>, params: Params) {
    val disposable: Observer<T> = buildUseCaseObservable(params)
      .subscribeOn(schedulerProvider.io())
      .observeOn(schedulerProvider.ui())
      .subscribeWith(observer)

    // The cast holds because DisposableObserver implements Disposable and subscribeWith returns
    // that same observer.
    addDisposable(disposable as Disposable)
  }

  fun run(params: Params): Observable<T> {
    return buildUseCaseObservable(params)
      .subscribeOn(schedulerProvider.io())
      .observeOn(schedulerProvider.ui())
  }

  private fun addDisposable(disposable: Disposable) {
    disposables.add(disposable)
  }

  /**
   * Once disposed, a CompositeDisposable disposes anything added later right away, so a later
   * run(observer, params) is cancelled at once.
   */
  fun dispose() {
    if (!disposables.isDisposed) {
      disposables.dispose()
    }
  }

  class None
}
