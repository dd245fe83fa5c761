/*
 * Holds one OFS order as public fields that OfsManager fills directly from server messages. A
 * status or comment the user enters is only stored in setStatus and setNotes;
 * OfsManager.updateOrder sends it and clears it. The user status (0 or 1) decides the status
 * string id, the Redmine-style status id and, with the server status, whether the order is
 * dropped. Features OFS lacks (attachments, journals, custom fields, spent time, done ratio,
 * parent and child links) answer with empty or zero values, and their setters ignore input.
 */
package com.norvivex.flex.features.emc;

import com.norvivex.flex.R;
import com.norvivex.flex.features.emc.entities.IAttachment;
import com.norvivex.flex.features.emc.entities.ICustomField;
import com.norvivex.flex.features.emc.entities.IJournal;
import com.norvivex.flex.features.emc.entities.IOrder;
import com.norvivex.flex.features.emc.entities.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/*
 * Single OFS order
 */
public class Order implements IOrder {

    /**
     * Key in OfsManager.orders and the only field used by equals and hashCode.
     */
    public int id;
    public String subject;
    public String priority;
    public String description;
    // order status from the server
    public int statusId;
    // order status of the user
    public int userStatusId;
    /**
     * Set false when OfsManager creates the order; isRemoved can still report removal from the two
     * status fields.
     */
    public boolean removed;
    /**
     * Comment text last received from the server; updateOrder puts it in front of each new
     * comment, and setNotes never changes it.
     */
    public String notes;
    // create date of the order
    public Date created;
    /*
     * start and due dates of the order
     */
    public Date start;
    public Date due;
    // pending status change to send
    public Integer setStatus;
    // pending notes to send
    public String setNotes;

    /**
     * Every int field starts at 0, so a new order counts as user status new until the server's
     * value is stored.
     */
    public Order() {
        super();
    }

    @Override
    public List<IAttachment> getAttachments() {
        // Returns a new empty fixed-size list on each call; adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList();
    }

    @Override
    public List<IJournal> getJournals() {
        return Collections.emptyList();
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public int getStatusName() {
        // return user's current status
        if (userStatusId == 0) {
            return R.string.redmine_status_new;
        } else if (userStatusId == 1) {
            return R.string.redmine_status_in_progress;
        } else {
            // Any other user status has no label; isRemoved treats such an order as removed in any
            // case.
            return 0;
        }
    }

    @Override
    public int getStatusId() {
        // Any user status other than 0 reports in progress (1-based ids of RedmineManagerAdapter.statusItems).
        if (userStatusId == 0) {
            return 1;
        }
        return 2;
    }

    @Override
    public void setStatusId(int newStatusId) {
        // Only queues the value; statusId and userStatusId stay as the server sent them. Through
        // OfsManager.updateOrderStatus the value is a status string id, which updateOrder maps to
        // an action.
        setStatus = new Integer(newStatusId);
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public void setNotes(String setNotes) {
        this.setNotes = setNotes;
    }

    /**
     * Example: server status 2 with user status 1 keeps the order; server status 3, or user status
     * 2, makes OfsManager drop it from its map after the next message.
     */
    @Override
    public boolean isRemoved() {
        // kept only while the order status is 1 or 2 and the user status is 0 or 1
        return removed ||
                !((statusId == 1 || statusId == 2) &&
                        (userStatusId == 0 || userStatusId == 1));
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String s) {
        this.subject = s;
    }

    @Override
    public String getPriorityText() {
        return priority;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String s) {
        this.description = s;
    }

    @Override
    public String getStatusNameString() {
        // Status is only given as a resource id, through getStatusName.
        return "";
    }

    @Override
    public Date getCreatedOn() {
        return created;
    }

    @Override
    public Date getStartDate() {
        return start;
    }

    @Override
    public float getSpentTime() {
        return 0;
    }

    @Override
    public void setSpentTime(float hours) {
    }

    @Override
    public Date getDueDate() {
        return due;
    }

    @Override
    public boolean hasDetails() {
        return true;
    }

    @Override
    public Collection<ICustomField> getCustomFields() {
        return new ArrayList<>();
    }

    @Override
    public void setCustomFields(Collection<ICustomField> iCustomFields) {
    }

    @Override
    public List<Integer> getChildrenId() {
        return new ArrayList<>();
    }

    @Override
    public int getParentId() {
        // Every order reports parent 0, so OfsManager.getTaskList(0) lists all orders and any
        // other offset gives an empty list.
        return 0;
    }

    @Override
    public void setLocalParentId(int aParentId) {
    }

    @Override
    public IUser getAssignee() {
        return null;
    }

    @Override
    public String getTracker() {
        return "";
    }

    @Override
    public Date getUpdatedOn() {
        // OFS keeps no update time; the list shows the creation date
        return created;
    }

    @Override
    public boolean equals(Object obj) {
        // A new Order with the same id equals a stored one, whatever its other fields hold.
        return obj instanceof Order &&
                id == ((Order) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean isGroupAssigned() {
        return false;
    }

    @Override
    public int getDoneRatio() {
        return 0;
    }

    @Override
    public void setDoneRatio(int ratio) {
    }
}
