/*
 * Gson-mapped zone whose type, geometry and properties may be null after parsing.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class Zone(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("geometry")
    var geometry: GeoJsonPolygon? = null,

    @SerializedName("properties")
    var properties: ZoneProperties? = null
) {
    // Zones are identified by id alone
    override fun equals(other: Any?): Boolean {
        return other != null && other is Zone && this.id == other.id
    }

    override fun hashCode(): Int {
        // The hash is the id itself, which matches the id-only equals, so zones with the same id
        // collapse in a HashSet.
        return this.id
    }

}
