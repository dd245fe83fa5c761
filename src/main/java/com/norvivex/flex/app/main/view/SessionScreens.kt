package com.norvivex.flex.app.main.view

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachineImpl
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.ptv_norvivex.sip.TTPtvStateMachine
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.features.video_call_norvivex.sip.TTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.sip.SipManager

// The screens of a live call session, shown again when the main screen resumes
// (MainDrawerActivity.onResume). A started session reopens its call screen through its own
// EventRestoreCall; a ringing or outgoing one shows its ringing again through its own presenter.

/** A started push-to-video or video call. */
fun launchWslAssitant(sipManager: SipManager) {
    sipManager.fire(ITTPtvStateMachine.EventRestoreCall())
    sipManager.fire(ITTVideoCallStateMachine.EventRestoreCall())
}

/** A ringing or outgoing push-to-video or video call. */
fun launchWslAssitantCall(sipManager: SipManager) {
    when (val state = sipManager.currentState()) {
        is TTPtvStateMachine.SessionIncomingRinging -> state.machine.presenter.stateIncomingRinging(state.user)
        is TTPtvStateMachine.SessionOutgoingCall -> state.machine.presenter.stateOutgoingRinging(state.users)
        is TTPtvStateMachine.SessionOutgoingRinging -> state.machine.presenter.stateOutgoingRinging(state.users)
        is TTVideoCallStateMachine.SessionIncomingRinging -> state.machine.presenter.stateIncomingRinging(state.user)
        is TTVideoCallStateMachine.SessionOutgoingCall -> state.machine.presenter.stateOutgoingRinging(state.user)
        is TTVideoCallStateMachine.SessionOutgoingRinging -> state.machine.presenter.stateOutgoingRinging(state.user)
    }
}

/** A started full-duplex call. */
fun launchCallAssitant(sipManager: SipManager) {
    sipManager.fire(FdxCallStateMachine.EventRestoreCall())
}

/** A ringing full-duplex call: the incoming call is announced again (outgoing ones keep their screen). */
fun launchCallAssitantCall(sipManager: SipManager) {
    (sipManager.currentState() as? FdxCallStateMachineImpl.SessionIncomingRinging)?.let {
        it.machine.sipListener.incomingCall(it.caller)
    }
}

/** A started private call. */
fun launchIndividualAssistant(sipManager: SipManager) {
    sipManager.fire(IIndividualCallStateMachine.EventRestoreCall())
}

/** A ringing or outgoing private call: its call dialog again. */
fun launchIndividualAssistantCall(sipManager: SipManager) {
    val presenter = ServiceManagers.get(FeatureManager::class.java)
        ?.getFeature(IndividualCallFeature::class.java)?.callDialogPresenter ?: return
    when (val state = sipManager.currentState()) {
        is IndividualCallStateMachine.SessionIncomingCall -> state.call.user?.let { presenter.showCallIn(it) }
        is IndividualCallStateMachine.SessionOutgoingCall -> state.call.user?.let { presenter.showCallOut(it, state.call.isDirectCall) }
    }
}
