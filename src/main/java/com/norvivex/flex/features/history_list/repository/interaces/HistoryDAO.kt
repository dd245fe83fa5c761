/*
 * Declares reactive storage for history entries. Reads are per user and emit entry lists as
 * Observables, while writes and deletions return Completables that report only completion or
 * failure.
 */
package com.norvivex.flex.features.history_list.repository.interaces

import com.norvivex.flex.features.history_list.model.HistoryEntry
import io.reactivex.Completable
import io.reactivex.Observable

interface HistoryDAO {
    /**
     * The defaults ask for up to Int.MAX_VALUE entries starting at offset 0.
     */
    fun getEntries(forUserUID: String, limit: Int = Int.MAX_VALUE, offset: Int = 0): Observable<List<HistoryEntry>>
    fun getLatestEntries(forUserUID: String): Observable<List<HistoryEntry>>
    fun putEntries(entries: List<HistoryEntry>): Completable
    fun deleteEntries(entries: List<HistoryEntry>): Completable
    fun deleteAllEntries(): Completable
}
