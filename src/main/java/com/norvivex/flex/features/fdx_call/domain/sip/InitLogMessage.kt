/*
 * Function object that always returns the fixed log string "init".
 */
package com.norvivex.flex.features.fdx_call.domain.sip

object InitLogMessage : () -> String {
    override fun invoke(): String {
        return "init"
    }
}
