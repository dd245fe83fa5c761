/*
 * Extends BaseResponse and carries one nullable loneWorker properties object.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class LwpUsersRequest(@SerializedName("loneWorker") val loneWorker: LwpUserProperties?) : BaseResponse()
