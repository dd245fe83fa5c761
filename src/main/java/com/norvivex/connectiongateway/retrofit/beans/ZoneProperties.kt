/*
 * Gson-mapped zone properties holding a style declared as GeoJsonPath.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class ZoneProperties(
    @SerializedName("style")
    var style: GeoJsonPath
)
