/*
 * Wraps a single string sent under the JSON key "data".
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class SentData(@SerializedName("data") val fieldName: String)
