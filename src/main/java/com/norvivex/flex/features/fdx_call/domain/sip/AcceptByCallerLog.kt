/*
 * Function object that always returns a fixed log string about acceptance by the caller.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

object AcceptByCallerLog : () -> String {
    override fun invoke(): String {
        return "IR EventAccept by caller"
    }
}
