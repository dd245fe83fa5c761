/*
 * Gson model holding an id and a nullable name. JSON "id" fills _id.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Assigned(

	@SerializedName("id") var _id : Int,
	@SerializedName("name") var name : String?

)
