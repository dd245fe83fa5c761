/*
 * Declares a read-only push-to-talk state: named Int codes in two groups, GRANTED_* (0–2) and
 * TALK_STATE_* (0–3), sit beside the Int members granted and userTalkState.
 */
package com.norvivex.flex.service.managers.ptt

import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User

interface PttState {
    companion object{

        const val GRANTED        = 1
        const val GRANTED_OTHER  = 2
        /**
         * GRANTED_NONE is 0, so the grant codes run 0, 1, 2 even though it is declared last.
         */
        const val GRANTED_NONE   = 0

        const val TALK_STATE_IDLE   = 0
        const val TALK_STATE_NORMAL = 1
        const val TALK_STATE_ENCN   = 2
        const val TALK_STATE_ENCD   = 3
    }

    val requested     : Boolean
    val blocked       : Boolean
    val granted       : Int
    val grantedInfo   : String?
    val grantedUser   : User?
    val userTalking   : User?
    val userTalkState : Int
    val channelTalking: Channel?
}
