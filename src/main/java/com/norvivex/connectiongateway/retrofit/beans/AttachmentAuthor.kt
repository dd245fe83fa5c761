/*
 * Gson model of an attachment author: a numeric id plus a nullable name.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class AttachmentAuthor(

	@SerializedName("id") var id : Int,
	@SerializedName("name") var name : String?

)
