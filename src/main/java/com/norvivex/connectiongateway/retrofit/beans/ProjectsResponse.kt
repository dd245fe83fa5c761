/*
 * Gson maps one page of a project listing, with its paging counters.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * offset and limit describe the returned page, while total_count covers every project across all
 * pages.
 */
data class ProjectsResponse(@SerializedName("total_count") var total_count: Int,
                            @SerializedName("offset") var offset: Int,
                            @SerializedName("limit") var limit: Int,
                            @SerializedName("projects") var projects: List<Project>)
