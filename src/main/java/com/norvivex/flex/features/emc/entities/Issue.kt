/*
 * Represents one issue as plain mutable fields, filled either one by one or through the full
 * secondary constructor, and presents them through IOrder and CanAttachSignature. Nested objects
 * such as Status, Tracker and Priority are reduced to single values: an id, a name or a default.
 * Date fields are kept as strings and parsed through IssueUtil.getDateOrNull on every read.
 * Collection getters return an empty list when the backing field is null. Some of them return a
 * copy, some an unmodifiable view, and getJournals returns the stored list itself.
 */
package com.norvivex.flex.features.emc.entities

import com.norvivex.connectiongateway.IssueUtil
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.signature.CanAttachSignature
import java.util.ArrayList
import java.util.Collections
import java.util.Date

class Issue() : IOrder, CanAttachSignature {
    var _id: Int = 0
    var project: IssueProject? = null
    /**
     * Renames the generated JVM accessors so they do not clash with the override getTracker(),
     * which returns a String rather than a Tracker.
     */
    @get:JvmName("getTracker_2") @set:JvmName("setTracker_2")
    var tracker: Tracker? = null
    var status: Status? = null
    var priority: Priority? = null
    var author: Author? = null
    var category: Category? = null
    var assigned: Assigned? = null
    var _subject: String? = null
    var _description: String? = null
    var start_date: String? = null
    var due_date: String? = null
    var done_ratio = 0
    var spent_hours = 0f
    var estimated_hours = 0
    var created_on: String? = null
    var updated_on: String? = null
    var parent_issue_id = 0
    var custom_fields: List<CustomField>? = null
    var _attachments: List<Attachment>? = null
    var _journals: List<Journal>? = null
    var _notes: String? = null
    var childrensId: List<Int>? = null
    var _isGroupAssigned = false

    /**
     * Copies each argument into the field of the same name. The only exception is isGroupAssigned,
     * which goes into _isGroupAssigned.
     */
    constructor(_id: Int,
                project: IssueProject?,
                tracker: Tracker?,
                status: Status?,
                priority: Priority?,
                author: Author?,
                category: Category?,
                assigned: Assigned?,
                _subject: String?,
                _description: String?,
                start_date: String?,
                due_date: String?,
                done_ratio: Int,
                spent_hours: Float,
                estimated_hours: Int,
                created_on: String?,
                updated_on: String?,
                parent_issue_id: Int,
                custom_fields: List<CustomField>?,
                _attachments: List<Attachment>?,
                _journals: List<Journal>?,
                _notes: String?,
                childrensId: List<Int>?,
                isGroupAssigned: Boolean) : this() {
        this._id = _id
        this.project = project
        this.tracker = tracker
        this.status = status
        this.priority = priority
        this.author = author
        this.category = category
        this.assigned = assigned
        this._subject = _subject
        this._description = _description
        this.start_date = start_date
        this.due_date = due_date
        this.done_ratio = done_ratio
        this.spent_hours = spent_hours
        this.estimated_hours = estimated_hours
        this.created_on = created_on
        this.updated_on = updated_on
        this.parent_issue_id = parent_issue_id
        this.custom_fields = custom_fields
        this._attachments = _attachments
        this._journals = _journals
        this._notes = _notes
        this.childrensId = childrensId
        _isGroupAssigned = isGroupAssigned
    }

    /**
     * Ties signatures attached to this issue to EmcFeature.
     */
    override fun getAttacher(): Class<out IFeature> {
        return EmcFeature::class.java
    }

    /**
     * @return attachments as a mutable list, empty if there are none
     */
    override fun getAttachments(): MutableList<IAttachment> {
        // Copies the list, so callers can add or remove items without changing _attachments.
        return if (_attachments != null)
            _attachments!!.toMutableList()
        else
            ArrayList()
    }

    /**
     * @return journals of this issue, empty if there are none
     */
    override fun getJournals(): List<IJournal>? {
        // Unlike getAttachments, hands back the stored list itself, not a copy.
        return _journals ?: ArrayList()
    }

    override fun getId(): Int {
        return _id
    }

    /**
     * Returns the status id, not a name, and falls back to 1 when status is null, just as
     * getStatusId does.
     */
    override fun getStatusName(): Int {
        return status?.id ?: 1
    }

    override fun getStatusNameString(): String? {
        return if (status != null) status?.name else ""
    }

    override fun getStatusId(): Int {
        return status?.id ?: 1
    }

    override fun setStatusId(id: Int) {
        // Writes into the Status object this issue holds. It does nothing while status is null,
        // and getStatusId then still returns 1.
        status?.id = id
    }

    override fun getNotes(): String? {
        // The last journal's notes win even when they are null. With journals whose notes are "a"
        // then null, the result is null, and _notes is read only when there are no journals.
        if (_journals != null
                && _journals!!.isNotEmpty())
            return _journals!![_journals!!.size - 1]._notes
        return _notes
    }

    override fun setNotes(notes: String?) {
        _notes = notes
    }

    override fun getSubject(): String? {
        return _subject
    }

    override fun getPriorityText(): String? {
        return priority?.name ?: null
    }

    override fun getDescription(): String? {
        return _description
    }

    override fun setDescription(description: String?) {
        // A null argument is stored as "", so getDescription returns null only when nothing has
        // been set since construction.
        _description = description ?: ""
    }

    override fun getCreatedOn(): Date? {
        return IssueUtil.getDateOrNull(created_on)
    }

    override fun getStartDate(): Date? {
        return IssueUtil.getDateOrNull(start_date)
    }

    override fun getSpentTime(): Float {
        return spent_hours
    }

    override fun setSpentTime(hours: Float) {
        spent_hours = hours
    }

    override fun getDueDate(): Date? {
        return IssueUtil.getDateOrNull(due_date)
    }

    override fun getCustomFields(): Collection<ICustomField> {
        // Wraps the stored list in a read-only view; an absent list yields a new empty ArrayList.
        return custom_fields?.let { Collections.unmodifiableCollection<ICustomField>(it) } ?: ArrayList()
    }

    override fun setCustomFields(customFields: Collection<ICustomField>?) {
        // Rebuilds each field as a CustomField from its id, name and single value, so values from
        // getValues are not carried over. A null argument sets custom_fields to null.
        custom_fields = customFields?.map { CustomField(it.getId(), it.getName(), it.getValue()) }
    }

    override fun getChildrenId(): MutableList<Int> {
        return childrensId?.toMutableList() ?: ArrayList()
    }

    override fun getParentId(): Int {
        return parent_issue_id
    }

    /**
     * Overwrites parent_issue_id, so getParentId afterwards returns the local id.
     */
    override fun setLocalParentId(localParentId: Int) {
        parent_issue_id = localParentId
    }

    override fun isGroupAssigned(): Boolean {
        return _isGroupAssigned
    }

    override fun getAssignee(): IUser? {
        // Null when the issue has no assignee.
        return assigned
    }

    override fun getUpdatedOn(): Date? {
        return IssueUtil.getDateOrNull(updated_on)
    }

    /**
     * Gives the tracker's name, or "" when there is no tracker or it has no name.
     */
    override fun getTracker(): String {
        return tracker?.name ?: ""
    }

    override fun getDoneRatio(): Int {
        return done_ratio
    }

    override fun setDoneRatio(newRatio: Int) {
        done_ratio = newRatio
    }

    override fun hasDetails(): Boolean {
        return true
    }

    override fun isRemoved(): Boolean {
        return false
    }
}
