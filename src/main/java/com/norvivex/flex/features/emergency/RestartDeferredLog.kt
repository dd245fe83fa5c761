/*
 * Constant log message noting the deferred-emergency restart check on a current-channel update.
 */
package com.norvivex.flex.features.emergency

object RestartDeferredLog : Function0<String> {
    override fun invoke() = "onCurrentChannelUpdate restart emergency if deferred TRUE"
}
