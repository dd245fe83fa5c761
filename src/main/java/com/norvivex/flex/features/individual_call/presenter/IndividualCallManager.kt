/*
 * Declares the call manager that the dialog presenter calls into. It sends call requests,
 * responses and ends, reacts to GSM calls and connection changes, and exposes the current call.
 */
package com.norvivex.flex.features.individual_call.presenter

import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.features.individual_call.view.IIndividualCallView
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.IPresenter

interface IndividualCallManager : IPresenter {

  fun bindView(view: IIndividualCallView)

  fun sendCallRequest(calledUser: User)

  fun sendDirectCallRequest(calledUser: User)

  /**
   * True accepts an incoming request and false rejects it.
   */
  fun sendCallResponse(answer: Boolean)

  fun sendCallEnd()

  fun onGsmCall()

  fun setConnectionState(state: IConnectionState.State?)

  fun getCall(): IndividualCallObject?

  fun getMaxTimerValue(): Int

  fun isIndividualCallActive(): Boolean

}
