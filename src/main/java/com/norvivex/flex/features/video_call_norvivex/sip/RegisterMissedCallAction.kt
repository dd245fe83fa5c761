/*
 * Records a missed video call in the user action journal as a UAVideoCallMissed action from the
 * current user to toUser.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.features.uaj.UAVideoCallMissed
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

final internal class RegisterMissedCallAction(
    private val toUser: User
) : (UserActionJournalFeature) -> Unit {
    override fun invoke(it: UserActionJournalFeature) {
        val userActionJournalInteractor = it.userActionJournalInteractor
        val currentUser = ServiceManagers.get(UserManager::class.java)
            ?.currentUser
        // Nothing is recorded when no UserManager is registered, there is no current user, or the
        // feature has no interactor.
        currentUser?.let {
            userActionJournalInteractor?.registerUserAction(UAVideoCallMissed(), it, toUser, null, false)
        }
    }
}
