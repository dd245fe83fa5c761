/*
 * Describes one issue as the gateway's JSON carries it, for Gson to fill through the
 * @SerializedName keys, several of which differ from the Kotlin names (id to _id, assigned_to to
 * assigned, children to childrensId). Nested objects and lists are nullable, so absent keys can
 * arrive as null, while the ratio, hours and ids are non-null numbers.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * Only the constructor properties take part in the generated equals, hashCode, toString and copy;
 * files, declared in the body, is left out of them, so two issues that differ only in files
 * compare equal and a copy starts with files null.
 */
data class IssueRest (
    @SerializedName("id")
    var _id: Int,
    @SerializedName("project")
    var project: IssueProject?,
    @SerializedName("tracker")
    var tracker: Tracker?,
    @SerializedName("status")
    var status: Status?,
    @SerializedName("priority")
    var priority: Priority?,
    @SerializedName("author")
    var author: Author?,
    @SerializedName("category")
    var category: Category?,
    @SerializedName("assigned_to")
    var assigned: Assigned?,
    @SerializedName("assigned_to_group")
    var assignedToGroup: Assigned?,
    @SerializedName("subject")
    var _subject: String?,
    @SerializedName("description")
    var _description: String?,
    @SerializedName("start_date")
    var start_date: String?,
    @SerializedName("due_date")
    var due_date: String?,
    @SerializedName("done_ratio")
    var done_ratio: Int,
    @SerializedName("spent_hours")
    var spent_hours: Float,
    @SerializedName("estimated_hours")
    var estimated_hours: Int,
    @SerializedName("created_on")
    var created_on: String?,
    @SerializedName("updated_on")
    var updated_on: String?,
    @SerializedName("parent_issue_id")
    var parent_issue_id: Int,
    @SerializedName("custom_fields")
    var custom_fields: List<CustomField>?,
    @SerializedName("attachments")
    var _attachments: List<Attachment>?,
    @SerializedName("journals")
    var _journals: List<Journal>?,
    @SerializedName("notes")
    var _notes: String?,
    @SerializedName("children")
    var childrensId: List<Int>?
) {
    /** The files the gateway lists as uploaded to the task, newest last. */
    @SerializedName("files")
    var files: List<Attachment>? = null
}
