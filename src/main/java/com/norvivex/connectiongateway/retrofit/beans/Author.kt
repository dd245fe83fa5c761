/*
 * Gson model with the same id and nullable name shape as AttachmentAuthor.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Author(

	@SerializedName("id") var id : Int,
	@SerializedName("name") var name : String?

)
