/*
 * Reports whether any emergency call is in progress as a Boolean stream that follows the emergency
 * feature's availability. Each new feature container switches to a fresh inner stream: false when
 * the feature is disabled, otherwise the OR of the outgoing and incoming flags. switchMap drops
 * the previous inner subscription, so values from an old feature instance stop once a new
 * container arrives.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor.emergency

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCase
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class GetEmergencyCallStarted(
  schedulerProvider: BaseSchedulerProvider,
  val featureHelper: FeatureHelper<EmergencyCallFeature> =
    FeatureHelper(EmergencyCallFeature::class.java)
) : UseCase<Boolean, UseCase.None>(schedulerProvider) {

  override fun buildUseCaseObservable(params: None): Observable<Boolean> {
    Logger.d {
      "buildUseCaseObservable"
    }
    // distinctUntilChanged compares containers with equals, so an equal container repeated does
    // not restart the inner stream.
    return featureHelper
      .onFeatureChangedObservable()
      .distinctUntilChanged()
      .switchMap { featureContainer ->
        Logger.d {
          "feature update enabled=${featureContainer.enabled}"

        }
        if (!featureContainer.enabled)
          Observable.just(false)
        else {
          val feature = featureContainer.instance as EmergencyCallFeature
          // combineLatest emits nothing until both flags have emitted once; after that each change
          // of either flag emits again, and repeated results are not filtered.
          val subscription = Observable.combineLatest(
            feature.isEmergencyStarted,
            feature.isIncomingEmergencyStarted,
            BiFunction { outEmergency: Boolean, inEmergency: Boolean ->
              Logger.d { "OutEmergency=$outEmergency InEmergency=$inEmergency" }
              // For example out=false and in=true gives true; only both false gives false.
              outEmergency || inEmergency
            }
          )

          subscription
        }
      }
  }
}
