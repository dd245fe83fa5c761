/*
 * Response with a single status flag that defaults to true.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class LwpDispatcher(@SerializedName("status") val status: Boolean = true)
