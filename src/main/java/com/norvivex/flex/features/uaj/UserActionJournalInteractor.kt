/*
 * Contract for the user action journal: filtered and paged reads, unread reads, creating entries,
 * marking them read and deleting them, plus notification control. The Observable methods hand
 * server responses back to the caller. markAsRead, markAllAsRead, deleteEntry and the register
 * methods return nothing, so callers cannot see their outcome.
 */
package com.norvivex.flex.features.uaj

import com.norvivex.connectiongateway.retrofit.callreq.MeaninglessStatusResponse
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalResponse
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalsResponse
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface UserActionJournalInteractor {
    fun markAsRead(id: Int)
    fun markAllAsRead()
    /**
     * All three parameters default to null, so callers may omit the filters and the paging.
     */
    fun getEntries(
            filters: List<UserActionJournalFilters>? = null,
            page: Int? = null,
            perPage: Int? = null
    ): Observable<UserActionJournalsResponse>

    fun getNotReadEntries(
            filters: List<UserActionJournalFilters>? = null): Observable<UserActionJournalsResponse>

    fun createEntry(request: UserActionJournalItem): Observable<UserActionJournalResponse>
    fun markAsReadEntry(id: Int): Observable<MeaninglessStatusResponse>
    fun markAsReadEntries(
            filters: List<UserActionJournalFilters>? = null): Observable<MeaninglessStatusResponse>

    fun deleteEntry(id: Int)
    /**
     * from defaults to null but to is required. When from is omitted, to must be passed as a named
     * argument.
     */
    fun registerRejectAmbient(type: RejectAmbientType, from: User? = null, to: User)
    fun showUnreadNotifications()
    fun hideNotification(notificationId: Int)
    fun hideAllNotifications()

    fun registerUserAction(
            type: UserActionType,
            from: User,
            to: User,
            data: String?,
            temporary: Boolean
    )

    /**
     * Pairs a type string with a PublishSubject that receives lists of journal items.
     */
    fun subscribe(type: String, publisher: PublishSubject<List<UserActionJournalItem>>)
}
