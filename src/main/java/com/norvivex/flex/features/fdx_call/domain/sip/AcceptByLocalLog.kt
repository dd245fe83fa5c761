/*
 * Function object that always returns a fixed log string about acceptance by the local side.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

object AcceptByLocalLog : () -> String {
    override fun invoke(): String {
        return "IR EventAccept by local"
    }
}
