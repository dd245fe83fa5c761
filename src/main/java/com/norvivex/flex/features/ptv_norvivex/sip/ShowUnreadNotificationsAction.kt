/*
 * Asks the user action journal interactor to show unread notifications; does nothing if the
 * feature has no interactor.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.features.uaj.UserActionJournalFeature

internal object ShowUnreadNotificationsAction : (UserActionJournalFeature) -> Unit {

    override fun invoke(feature: UserActionJournalFeature) {
        feature.userActionJournalInteractor?.showUnreadNotifications()
    }
}
