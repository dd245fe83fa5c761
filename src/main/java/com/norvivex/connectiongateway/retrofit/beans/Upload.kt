/*
 * Uploaded file reference whose property names serve directly as Gson JSON keys.
 */
package com.norvivex.connectiongateway.retrofit.beans

data class Upload(
    var token:String?,
    var filename:String?,
    var content_type:String?,
    var description:String?)
