package com.norvivex.connectiongateway.retrofit.uaj

import com.norvivex.connectiongateway.retrofit.callreq.MeaninglessStatusResponse

import io.reactivex.Observable

/**
 * Counterpart of UserActionJournalApi without an Authorization token parameter; createEntry takes
 * a UserActionJournalItem, not a UserActionJournalRequest, and page and perPage may be omitted.
 */
interface UserActionJournal {
    // create entry
    fun createEntry(request: UserActionJournalItem): Observable<UserActionJournalResponse>
    // delete entry
    fun deleteEntry(id: Int): Observable<MeaninglessStatusResponse>
    // get entries
    fun getEntries(filters: String, page: Int? = null, perPage: Int? = null): Observable<UserActionJournalsResponse>
    // get not read entries
    fun getNotReadEntries(filters: String): Observable<UserActionJournalsResponse>
    // mark as read entry
    fun markAsReadEntry(id: Int): Observable<MeaninglessStatusResponse>
    // mark as read entries
    fun markAsReadEntries(filters: String): Observable<MeaninglessStatusResponse>
}
