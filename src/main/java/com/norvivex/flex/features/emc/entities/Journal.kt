/*
 * Holds one journal entry of an issue's history as it arrives from the REST mapping, exposing it
 * through IJournal. The creation time is kept as the raw string, and details are kept as a list of
 * JournalDetail.
 */
package com.norvivex.flex.features.emc.entities

import com.norvivex.connectiongateway.IssueUtil
import java.util.Date

class Journal(_id: Int, _notes: String?, @set:JvmName("setUser") var journalUser: JournalUser?, var created_on: String?, var _details: List<JournalDetail>?) : IJournal {

    var _id: Int = 0
    var _notes: String? = null

    init {
        this._id = _id
        this._notes = _notes
    }

    /**
     * Parses created_on through IssueUtil.getDateOrNull on each call instead of storing a Date.
     */
    override fun getCreatedOn(): Date? = IssueUtil.getDateOrNull(created_on)

    override fun setCreatedOn(createdOn: Date?) {

    }

    override fun getId(): Int = _id

    override fun getDetails(): List<IJournalDetails>? {
        // JournalDetail implements IJournalDetails, so the stored list can be returned as the
        // interface type.
        return _details as List<IJournalDetails>?
    }

    override fun getNotes(): String? = _notes

    override fun setNotes(notes: String?) {

    }

    override fun getUser(): IUser? = null

    override fun setUser(user: IUser?) {

    }


    override fun addDetails(details: List<*>?) {

    }
}
