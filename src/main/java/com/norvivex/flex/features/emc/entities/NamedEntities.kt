package com.norvivex.flex.features.emc.entities

/**
 * The (id, name) parts of a task are the gateway's beans of the same names: one class each,
 * known here under the entity names Issue and IssueFactory use.
 */
typealias IssueProject = com.norvivex.connectiongateway.retrofit.beans.IssueProject
typealias Tracker = com.norvivex.connectiongateway.retrofit.beans.Tracker
typealias Status = com.norvivex.connectiongateway.retrofit.beans.Status
typealias Priority = com.norvivex.connectiongateway.retrofit.beans.Priority
typealias Author = com.norvivex.connectiongateway.retrofit.beans.Author
typealias Category = com.norvivex.connectiongateway.retrofit.beans.Category
typealias JournalUser = com.norvivex.connectiongateway.retrofit.beans.JournalUser
typealias AttachmentAuthor = com.norvivex.connectiongateway.retrofit.beans.AttachmentAuthor
