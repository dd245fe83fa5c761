/*
 * Asks the journal interactor to show unread notifications; with no interactor it returns Unit and
 * does nothing.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.features.uaj.UserActionJournalFeature

final internal object ShowMissedCallsNotifications : (UserActionJournalFeature) -> Unit {
    override fun invoke(it: UserActionJournalFeature) =
        it.userActionJournalInteractor?.showUnreadNotifications() ?: Unit
}
