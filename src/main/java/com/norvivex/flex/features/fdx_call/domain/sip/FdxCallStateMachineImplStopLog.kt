/*
 * Supplies the fixed log text for stopping the state machine.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

internal object FdxCallStateMachineImplStopLog : () -> String {

    override fun invoke(): String = "StateMachine stop"
}
