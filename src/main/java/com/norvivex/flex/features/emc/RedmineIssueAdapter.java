/*
 * Wraps a Redmine Issue as the app's IOrder, so Redmine issues go through the same order interface
 * as OFS orders. Getters read the wrapped issue and setters write straight into it. Attachments,
 * journals and custom fields are copied into the app's own entity types, with a new list built on
 * every call. The detail and removal flags come only from the constructor and are not read from
 * the issue.
 */
package com.norvivex.flex.features.emc;

import com.taskadapter.redmineapi.bean.Attachment;
import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.CustomFieldFactory;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.Journal;
import com.taskadapter.redmineapi.bean.JournalDetail;
import com.norvivex.connectiongateway.IssueUtil;
import com.norvivex.connectiongateway.retrofit.beans.JournalUser;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.emc.entities.Assigned;
import com.norvivex.flex.features.emc.entities.IAttachment;
import com.norvivex.flex.features.emc.entities.ICustomField;
import com.norvivex.flex.features.emc.entities.IJournal;
import com.norvivex.flex.features.emc.entities.IOrder;
import com.norvivex.flex.features.emc.entities.IUser;
import com.norvivex.flex.features.signature.CanAttachSignature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/*
 * Adapter for the Redmine issue object
 */
public class RedmineIssueAdapter implements IOrder, CanAttachSignature {

    /**
     * Every method dereferences it, so it must not be null.
     */
    public Issue issue;
    /**
     * Left false by the single-argument constructor; hasDetails returns it as stored.
     */
    public boolean details;
    /**
     * isRemoved returns this flag; the one- and two-argument constructors leave it false.
     */
    public boolean removed;

    public RedmineIssueAdapter(Issue issue, boolean has_details, boolean removed) {
        this.issue = issue;
        this.details = has_details;
        this.removed = removed;
    }

    public RedmineIssueAdapter(Issue issue, boolean has_details) {
        this.issue = issue;
        this.details = has_details;
    }

    public RedmineIssueAdapter(Issue issue) {
        this.issue = issue;
    }

    @Override
    public Class<? extends IFeature> getAttacher() {
        // Names EmcFeature as the feature class for CanAttachSignature.
        return EmcFeature.class;
    }

    @Override
    public List<IAttachment> getAttachments() {
        List<IAttachment> result = new ArrayList<>();
        // Each call wraps every attachment anew, so edits to the returned list do not reach the
        // issue.
        for (Attachment a : issue.getAttachments()) {
            result.add(new RedmineAttachmentAdapter(a));
        }
        return result;
    }

    @Override
    public List<IJournal> getJournals() {
        List<IJournal> result = new ArrayList<>();
        for (Journal j : issue.getJournals()) {
            // Each Redmine detail is copied into the app's JournalDetail with name, new value, old
            // value and property, in that order.
            List<com.norvivex.flex.features.emc.entities.JournalDetail> details = new ArrayList<>();
            for (JournalDetail d : j.getDetails()) {
                details.add(new com.norvivex.flex.features.emc.entities.JournalDetail(d.getName(), d.getNewValue(), d.getOldValue(), d.getProperty()));
            }
            // A missing journal user or creation date is passed on as null; a present date is
            // turned into text by IssueUtil.
            result.add(new com.norvivex.flex.features.emc.entities.Journal(j.getId(), j.getNotes(),
                    j.getUser() == null ? null : new JournalUser(j.getUser().getId(), j.getUser().getFullName()),
                    j.getCreatedOn() == null ? null : IssueUtil.Companion.dateToString(j.getCreatedOn()), details));
        }
        return result;
    }

    @Override
    public int getId() {
        return issue.getId();
    }

    @Override
    public String getSubject() {
        return issue.getSubject();
    }

    @Override
    public String getPriorityText() {
        return issue.getPriorityText();
    }

    @Override
    public String getDescription() {
        return issue.getDescription();
    }

    @Override
    public void setDescription(String s) {
        issue.setDescription(s);
    }

    @Override
    public int getStatusName() {
        // Status ids are 1-based while the list is 0-based: status 1 reads element 0, status 3
        // reads element 2.
        return RedmineManagerAdapter.statusItems.get(issue.getStatusId() - 1);
    }

    @Override
    public String getStatusNameString() {
        // Gives the text name from the issue itself, whereas getStatusName gives a resource id.
        return issue.getStatusName();
    }

    @Override
    public int getStatusId() {
        return issue.getStatusId();
    }

    @Override
    public void setStatusId(int newStatusId) {
        issue.setStatusId(newStatusId);
    }

    @Override
    public String getNotes() {
        return issue.getNotes();
    }


    @Override
    public void setNotes(String s) {
        issue.setNotes(s);
    }

    @Override
    public boolean hasDetails() {
        return details;
    }

    @Override
    public boolean isRemoved() {
        int id = issue.getStatusId();
        return removed;
    }

    @Override
    public Date getCreatedOn() {
        return issue.getCreatedOn();
    }

    @Override
    public Date getStartDate() {
        return issue.getStartDate();
    }

    @Override
    public float getSpentTime() {
        // Spent hours can be null; unboxing null would throw NullPointerException, so it reports 0
        // instead.
        return issue.getSpentHours() == null ? 0f : issue.getSpentHours();
    }

    @Override
    public void setSpentTime(float f) {
        issue.setSpentHours(f);
    }

    @Override
    public int getDoneRatio() {
        return 0;
    }

    @Override
    public void setDoneRatio(int new_done_ratio) {

    }

    @Override
    public Date getDueDate() {
        return issue.getDueDate();
    }

    @Override
    public Collection<ICustomField> getCustomFields() {
        Collection<ICustomField> result = new ArrayList<>();
        for (CustomField field : issue.getCustomFields()) {
            result.add(new com.norvivex.flex.features.emc.entities.CustomField(field.getId(), field.getName(), field.getValue()));
        }
        return result;
    }

    @Override
    public void setCustomFields(Collection<ICustomField> coll) {
        // Clearing first makes the issue hold exactly the given fields rather than a merge with
        // the old ones.
        issue.clearCustomFields();
        Collection<CustomField> newList = new ArrayList<CustomField>();
        CustomField customField;
        for (ICustomField icusFi : coll) {
            // Builds a new Redmine field from each field's id, name and value.
            customField = CustomFieldFactory.create(icusFi.getId(), icusFi.getName(), icusFi.getValue());
            newList.add(customField);
        }
        issue.addCustomFields(newList);
    }

    @Override
    public List<Integer> getChildrenId() {
        List<Integer> ids = new ArrayList<>();
        // Only the children the issue object holds are listed, each by id.
        for (Issue child : issue.getChildren()) {
            ids.add(child.getId());
        }
        return ids;
    }

    @Override
    public int getParentId() {
        // No parent gives 0, the same value every OFS Order reports.
        return issue.getParentId() == null ? 0 : issue.getParentId();
    }

    @Override
    public void setLocalParentId(int aParentId) {
        // Changes only the wrapped issue in memory; nothing is sent from here.
        issue.setParentId(aParentId);
    }

    @Override
    public IUser getAssignee() {
        // No assignee id gives null; otherwise the id and name are wrapped in Assigned.
        return issue.getAssigneeId() == null ? null : new Assigned(issue.getAssigneeId(), issue.getAssigneeName());
    }

    @Override
    public String getTracker() {
        return "";
    }

    @Override
    public Date getUpdatedOn() {
        return issue.getUpdatedOn();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode rest only on the issue id, so two adapters for the same issue are
        // equal.
        return (obj instanceof RedmineIssueAdapter) && issue.getId() == ((RedmineIssueAdapter) obj).issue.getId();
    }

    @Override
    public int hashCode() {
        return issue.getId();
    }

    /**
     * Returns the wrapped issue itself, so changes to it show through this adapter.
     */
    public Issue getIssue() {
        return issue;
    }

    @Override
    public boolean isGroupAssigned() {
        return false;
    }

}
