/*
 * Gson-mapped priority entry pairing a numeric id with a nullable name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Priority(@SerializedName("id") var id: Int,
                    @SerializedName("name") var name: String?)
