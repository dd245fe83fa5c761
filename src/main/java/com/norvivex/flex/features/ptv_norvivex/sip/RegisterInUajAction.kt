/*
 * Records a user action of the given type in the user action journal, with the current user as
 * actor and the target user as subject, when run against the journal feature.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

internal class RegisterInUajAction(
        private val targetUser: User?,
        private val actionType: UserActionType
) : (UserActionJournalFeature) -> Unit {
    override fun invoke(feature: UserActionJournalFeature) {
        val uaj = feature.userActionJournalInteractor

        val currentUser = ServiceManagers[UserManager::class.java]?.currentUser
        // The local copy lets the null check below smart-cast it to a non-null User.
        val targetUser = targetUser

        // Does nothing if there is no user manager or current user, the target is null, or the
        // feature has no interactor.
        if (currentUser != null && targetUser != null && uaj != null) {
            uaj.registerUserAction(actionType, currentUser, targetUser, null, false)
        }
    }
}
