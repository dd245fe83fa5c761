/*
 * Cancels the current call whenever an emergency starts. Building the observable listens to both
 * the outgoing and incoming emergency flags; for each true value it calls cancelByEmergency on the
 * call feature's interactor and then emits that value on a shared subject. Errors from the flags
 * go to the subject, and disposing the returned stream ends the flag subscription.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor.emergency

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCase
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class CancelCallByEmergency(
  schedulerProvider: BaseSchedulerProvider,
  val fdxCallFeature: FeatureHelper<FdxCallFeature> =
    FeatureHelper(FdxCallFeature::class.java),
  val emergencyCallFeature: FeatureHelper<EmergencyCallFeature> =
    FeatureHelper(EmergencyCallFeature::class.java)
) : UseCase<Boolean, UseCase.None>(schedulerProvider) {

  private val subject: PublishSubject<Boolean> = PublishSubject.create()
  private lateinit var disposer: Disposable

  override fun buildUseCaseObservable(params: None): Observable<Boolean> {
    // Because the two flags are merged, a true from either one triggers a cancel, so both turning
    // true gives two cancels and two emissions; false values are filtered out.
    emergencyCallFeature.use { emergencyFeature ->
      disposer = emergencyFeature.isEmergencyStarted
        .mergeWith(emergencyFeature.isIncomingEmergencyStarted)
        .filter { it }
        .subscribe({ emergency ->
          fdxCallFeature.use {
            it.interactor.cancelByEmergency()
            subject.onNext(emergency)
          }
        }, {
          // onError ends the subject for good, so later subscribers to it receive only this error.
          subject.onError(it)
        })
    }

    return subject.doOnDispose {
      disposer.dispose()
    }
  }
}
