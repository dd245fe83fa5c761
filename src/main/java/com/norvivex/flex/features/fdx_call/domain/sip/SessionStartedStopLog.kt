/*
 * Supplies the fixed log text for stopping a started session.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

internal object SessionStartedStopLog : () -> String {

    override fun invoke(): String = "SS stop"
}
