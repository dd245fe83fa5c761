/*
 * Declares the history repository, which streams entry lists and call bytes wrapped in ResultState
 * so callers can tell loading, success and error apart. It also removes given entries.
 */
package com.norvivex.flex.features.history_list.repository.interaces

import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.repository.ResultState
import io.reactivex.Flowable
import io.reactivex.Observable

interface HistoryRepo {
    /**
     * The defaults ask for one page of up to Int.MAX_VALUE items, starting at page 0.
     */
    fun getItems(allItems: Boolean = false, perPage: Int = Int.MAX_VALUE, page: Int = 0): Flowable<ResultState<List<HistoryEntry>>>
    fun removeMissed(entries: List<HistoryEntry>)
    fun getCallData(historyEntry: HistoryEntry, isNewApi: Boolean): Observable<ResultState<ByteArray>>
}
