package com.norvivex.connectiongateway.retrofit.uaj

import com.google.gson.annotations.SerializedName

// all filters
sealed class UserActionJournalFilters {
    // type field
    data class Type(@SerializedName("field") var field: String? = "type",
                    @SerializedName("in") var values: List<String>? = null) : UserActionJournalFilters()
    // to_user field
    data class ToUser(@SerializedName("field") var field: String? = "to_user",
                      @SerializedName("in") var values: List<String>? = null) : UserActionJournalFilters()
    // from_user field
    data class FromUser(@SerializedName("field") var field: String? = "from_user",
                        @SerializedName("in") var values: List<String>? = null,    //`ID`
                        @SerializedName("nin") var not_in_value: List<String>? = null  //NOT `ID`
    ) : UserActionJournalFilters()
    // date from field
    data class FromDate(@SerializedName("field") var field: String? = "created_at",
                        @SerializedName("gte") var value: String? = null) : UserActionJournalFilters()
}
