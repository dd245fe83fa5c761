/*
 * Gson fills the version string and forced-install flag from JSON "version" and "force_install".
 */
package com.norvivex.connectiongateway.retrofit.updates

import com.google.gson.annotations.SerializedName

data class VersionResponse(

    @SerializedName("version")
    val version: String,

    @SerializedName("force_install")
    val forceInstall: Boolean
)
