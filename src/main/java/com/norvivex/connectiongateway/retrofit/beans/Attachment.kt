/*
 * Gson model of one attachment's metadata with a nested author. All text fields and the author are
 * nullable, while filesize and id are non-null Int.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Callers must null-check content_url and filename before using them.
 */
data class Attachment (

	@SerializedName("author"       ) var author      : AttachmentAuthor?,
	@SerializedName("content_type" ) var content_type: String?,
	@SerializedName("content_url"  ) var content_url : String?,
	@SerializedName("created_on"   ) var created_on  : String?,
	@SerializedName("description"  ) var description : String?,
	@SerializedName("filename"     ) var filename    : String?,
	@SerializedName("filesize"     ) var filesize    : Int,
	@SerializedName("id"           ) var id          : Int

)
