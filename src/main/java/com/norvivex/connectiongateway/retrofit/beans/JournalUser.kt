/*
 * Author of a journal entry: a numeric id and an optional name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class JournalUser(@SerializedName("id") var id: Int,
                       @SerializedName("name") var name: String?)
