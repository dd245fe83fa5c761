/*
 * Converts issues between the connection gateway's REST beans and the app's own entity classes,
 * using stateless functions on a companion object that can be called in any order. createIssue
 * turns an incoming IssueRest into an Issue, returned as IOrder, and hands each nested bean or
 * list to a private helper. createNewIssue builds a fresh Issue from an IOrder with fixed starting
 * values. createSimpleIssue reduces an Issue to the SimpleIssue bean, mostly ids and plain values,
 * for sending back.
 */
package com.norvivex.flex.features.emc.entities

import com.norvivex.connectiongateway.retrofit.beans.IssueRest
import com.norvivex.connectiongateway.retrofit.beans.Project
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssue
import com.norvivex.connectiongateway.retrofit.beans.Upload
import com.norvivex.flex.service.model.User
import com.norvivex.connectiongateway.retrofit.beans.Assigned as AssignedRest
import com.norvivex.connectiongateway.retrofit.beans.Attachment as AttachmentRest
import com.norvivex.connectiongateway.retrofit.beans.Author as AuthorRest
import com.norvivex.connectiongateway.retrofit.beans.Category as CategoryRest
import com.norvivex.connectiongateway.retrofit.beans.CustomField as CustomFieldRest
import com.norvivex.connectiongateway.retrofit.beans.IssueProject as IssueProjectRest
import com.norvivex.connectiongateway.retrofit.beans.Journal as JournalRest
import com.norvivex.connectiongateway.retrofit.beans.JournalDetail as JournalDetailRest
import com.norvivex.connectiongateway.retrofit.beans.Priority as PriorityRest
import com.norvivex.connectiongateway.retrofit.beans.Status as StatusRest
import com.norvivex.connectiongateway.retrofit.beans.Tracker as TrackerRest

class IssueFactory {

    companion object {

        /**
         * The assignee and parent id are filled only when newTask is true; for an existing task
         * both go out as null. Nested objects are reduced to their ids with safe calls, so a
         * missing priority, project, author or tracker gives a null id rather than an exception.
         */
        fun createSimpleIssue(
            issue: Issue,
            uploads: List<Upload>?,
            newTask: Boolean,
            customFields: List<CustomFieldRest>?
        ): SimpleIssue {
            val assignedTo = if (newTask) issue.assignee?.id else null
            val parentId: Int? = if (newTask) issue.parentId else null
            // Custom fields passed in by the caller win; only when they are null are the issue's
            // own fields converted, and the result stays null if the issue has none either.
            val cstmFields = customFields ?: createCustomFieldsRest(issue.custom_fields)
            return SimpleIssue(issue.subject, parentId, assignedTo,
                issue.priority?.id, issue.done_ratio, issue.project?.id,
                issue.author?.id, issue.start_date, issue.spent_hours,
                issue.tracker?.id, issue.description, uploads,
                issue.statusId, issue._notes, cstmFields)
        }

        /**
         * Copies the subject, parent id, spent time, description and notes from the order;
         * everything else gets a fixed starting value.
         */
        fun createNewIssue(order: IOrder, project: Project?, currentUser: User?) : Issue {
            val issue = Issue()
            issue._subject = order.subject
            issue.parent_issue_id = order.parentId
            // The current user becomes both assignee and author, with the same id and name; with
            // no user, both keep whatever Issue() set.
            if (currentUser != null) {
                issue.assigned = Assigned(currentUser.id, currentUser.name)
                issue.author = Author(currentUser.id, currentUser.name)
            }
            // Every new issue starts with priority id 1 named "Low", tracker id 3 named "Support",
            // status id 1 and a done ratio of 0.
            issue.priority = Priority(1, "Low")
            issue.done_ratio = 0
            // Without a project, issue.project keeps the Issue() default.
            if (project != null) {
                issue.project = IssueProject(project.id, project.name)
            }
            issue.start_date = null
            issue.spent_hours = order.spentTime
            issue.tracker = Tracker(3, "Support")
            issue.description = order.description
            issue.statusId = 1
            issue.notes =  order.notes
            return issue
        }


        /**
         * Scalar fields are copied as they are; nested beans and lists go through the helpers
         * below, so a null bean or a null list stays null in the result.
         */
        fun createIssue(restIssue: IssueRest) : IOrder {

            val id = restIssue._id
            val project = createProject(restIssue.project)
            val tracker = createTracker(restIssue.tracker)
            val status = createStatus(restIssue.status)
            val priority = createPriority(restIssue.priority)

            val author = createAuthor(restIssue.author)
            val category = createCategory(restIssue.category)

            // Without a named assignee the issue is assigned to a group
            val assignedName = restIssue.assigned?.name
            val assigned: Assigned?
            if (assignedName != null && !assignedName.isEmpty()) {
                assigned = createAssigned(restIssue.assigned)
            } else {
                assigned = createAssigned(restIssue.assignedToGroup)
            }

            val subject = restIssue._subject
            val description = restIssue._description
            val startDate = restIssue.start_date
            val dueDate = restIssue.due_date
            val doneRation = restIssue.done_ratio
            val spentHours = restIssue.spent_hours
            val estimatedHours = restIssue.estimated_hours
            val createdOn = restIssue.created_on
            val updatedOn = restIssue.updated_on
            val parentIssueId = restIssue.parent_issue_id
            val customFields = createCustomFields(restIssue.custom_fields)
            val attachments = createAttachments(restIssue._attachments)
            val journals = createJournals(restIssue._journals)
            val notes = restIssue._notes
            val childrensId = restIssue.childrensId
            // Uses the same test as the branch above, so isGroup is true exactly when the group
            // bean was used, even if that bean was null.
            val isGroup = assignedName.isNullOrEmpty()
            return Issue(id, project, tracker, status, priority, author, category, assigned,
                subject, description, startDate, dueDate, doneRation, spentHours, estimatedHours,
                createdOn, updatedOn, parentIssueId, customFields, attachments, journals, notes,
                childrensId, isGroup)
        }

        private fun createProject(project: IssueProjectRest?): IssueProject? {
            if (project != null) {
                return IssueProject(project.id, project.name)
            }
            return null
        }

        private fun createTracker(tracker: TrackerRest?): Tracker? {
            if (tracker != null) {
                return Tracker(tracker.id, tracker.name)
            }
            return null
        }

        private fun createStatus(status: StatusRest?): Status? {
            if (status != null) {
                return Status(status.id, status.name)
            }
            return null
        }

        private fun createPriority(priority: PriorityRest?): Priority? {
            if (priority != null) {
                return Priority(priority.id, priority.name)
            }
            return null
        }

        private fun createAuthor(author: AuthorRest?): Author? {
            if (author != null) {
                return Author(author.id, author.name)
            }
            return null
        }

        private fun createCategory(category: CategoryRest?): Category? {
            if (category != null) {
                return Category(category.id, category.name)
            }
            return null
        }

        /**
         * Called for both the assigned user and the assigned group, since both have the
         * AssignedRest type.
         */
        private fun createAssigned(assigned: AssignedRest?): Assigned? {
            if (assigned != null) {
                return Assigned(assigned._id, assigned.name)
            }
            return null
        }

        /**
         * Public and order-preserving; it copies only id, name and value. A null list gives null,
         * while an empty list gives an empty list.
         */
        fun createCustomFields(fields: List<CustomFieldRest>?): List<CustomField>? {
            if (fields != null) {
                val list = ArrayList<CustomField>()
                for (field in fields) {
                    list.add(CustomField(field._id, field._name, field._value))
                }
                return list
            }
            return null
        }

        /**
         * The reverse of createCustomFields; the three extra constructor arguments are always
         * null, so only id, name and value are carried over.
         */
        private fun createCustomFieldsRest(fields: List<CustomField>?): List<CustomFieldRest>? {
            if (fields != null) {
                val list = ArrayList<CustomFieldRest>()
                for (field in fields) {
                    list.add(CustomFieldRest(field._id, field._name, field._value, null, null, null))
                }
                return list
            }
            return null
        }

        private fun createAttachments(fields: List<AttachmentRest>?): List<Attachment>? {
            if (fields != null) {
                val list = ArrayList<Attachment>()
                for (field in fields) {

                    // An attachment author is built only when the REST attachment has one;
                    // otherwise the attachment's author is null.
                    var author: AttachmentAuthor? = null
                    if (field.author != null) {
                        author = AttachmentAuthor(field.author!!.id, field.author?.name)
                    }

                    val contentType = field.content_type
                    val contentUrl = field.content_url
                    val createdOn = field.created_on
                    val description = field.description
                    val filename = field.filename
                    val filesize = field.filesize
                    val id = field.id

                    list.add(Attachment(author, contentType, contentUrl,
                        createdOn, description, filename, filesize, id))
                }
                return list
            }
            return null
        }

        /**
         * Each journal's details go through createJournalDetails, and its user is built only when
         * present.
         */
        private fun createJournals(fields: List<JournalRest>?): List<Journal>? {
            if (fields != null) {
                val list = ArrayList<Journal>()
                for (field in fields) {

                    val id = field._id
                    val notes = field._notes
                    var user: JournalUser? = null
                    if (field.user != null) {
                        user = JournalUser(field.user!!.id, field.user?.name)
                    }

                    val createdOn = field.created_on
                    val details = createJournalDetails(field._details)
                    list.add(Journal(id, notes, user, createdOn, details))
                }
                return list
            }
            return null
        }

        /**
         * Unlike the other list helpers, a null input gives an empty list, so journals built here
         * never have null details.
         */
        private fun createJournalDetails(fields: List<JournalDetailRest>?): List<JournalDetail> {
            val list = ArrayList<JournalDetail>()
            if (fields != null) {
                for (field in fields) {
                    list.add(JournalDetail(field._name, field._new_value, field._old_value, field._property))
                }
            }
            return list
        }
    }

}
