/*
 * Gson-deserialized project record; its property names mirror the JSON keys exactly.
 */
package com.norvivex.connectiongateway.retrofit.beans

data class Project(var id: Int,
                   var server_id: Int,
                   var name: String,
                   var identifier: String,
                   var description: String,
                   var homepage: String,
                   var parent: Parent,
                   var created_on: String,
                   var updated_on: String,
                   var tracker_ids: Any,
                   var is_public: Boolean)
