/*
 * Contract for an order record covering identity, schedule dates, progress, status, assignee,
 * parent and child links, journals, attachments, custom fields, spent time and notes. Only some of
 * these have setters, so the rest are read-only through this interface.
 */
package com.norvivex.flex.features.emc.entities;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface IOrder {
    int getId();

    String getSubject();

    String getDescription();

    void setDescription(String description);

    Date getStartDate();

    Date getDueDate();

    int getDoneRatio();

    void setDoneRatio(int doneRatio);

    Date getCreatedOn();

    Date getUpdatedOn();

    IUser getAssignee();

    int getStatusId();

    void setStatusId(int statusId);

    /**
     * Returns the status as an int; getStatusNameString gives the text form.
     */
    int getStatusName();

    String getStatusNameString();

    int getParentId();

    void setLocalParentId(int parentId);

    List<Integer> getChildrenId();

    List<IJournal> getJournals();

    List<IAttachment> getAttachments();

    boolean hasDetails();

    Collection<ICustomField> getCustomFields();

    void setCustomFields(Collection<ICustomField> customFields);

    float getSpentTime();

    void setSpentTime(float spentTime);

    boolean isGroupAssigned();

    boolean isRemoved();

    String getPriorityText();

    String getTracker();

    String getNotes();

    void setNotes(String notes);
}
