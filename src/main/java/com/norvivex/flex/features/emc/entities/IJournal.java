/*
 * Contract for a journal entry with an id, a creation date, an author, editable notes, and detail
 * items added from a generic list.
 */
package com.norvivex.flex.features.emc.entities;

import java.util.Date;
import java.util.List;

public interface IJournal {
    int getId();

    Date getCreatedOn();

    void setCreatedOn(Date date);

    IUser getUser();

    void setUser(IUser user);

    String getNotes();

    void setNotes(String notes);

    void addDetails(List<?> jsonDetails);

    List<IJournalDetails> getDetails();
}
