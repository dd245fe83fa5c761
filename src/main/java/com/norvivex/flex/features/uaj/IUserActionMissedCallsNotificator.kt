/*
 * Contract for showing notifications of unread journal items, and hiding them by id or all
 * together.
 */
package com.norvivex.flex.features.uaj

import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem

interface IUserActionMissedCallsNotificator {
    fun showUnreadNotifications(journalItems: List<UserActionJournalItem>?)
    fun hideNotification(notificationId: Int)
    fun hideAllNotifications()
}
