/*
 * Wraps a SimpleIssue under the JSON key issue for sending.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class SimpleIssueBody (
    @SerializedName("issue")
    var issue: SimpleIssue?
    )
