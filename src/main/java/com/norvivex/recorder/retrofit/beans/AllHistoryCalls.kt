/*
 * Holds one page of call history with its paging values, and the set sorts and deduplicates calls
 * by HistoryCall.compareTo.
 */
package com.norvivex.recorder.retrofit.beans

import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentSkipListSet

class AllHistoryCalls(
    @SerializedName("calls")
    var calls: ConcurrentSkipListSet<HistoryCall>? = null,
    @SerializedName("limit")
    var limit: Int? = null,
    @SerializedName("offset")
    var offset: Int? = null,
    @SerializedName("total_count")
    var totalCount: Int? = null
) {
}
