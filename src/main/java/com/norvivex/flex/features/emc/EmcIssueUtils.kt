/*
 * Helpers for showing an issue: they format a date, choose which notes to display for an order,
 * and turn its status id into an entry of the adapter's status list.
 */
package com.norvivex.flex.features.emc

import android.text.TextUtils
import com.norvivex.flex.features.emc.entities.IOrder
import java.text.SimpleDateFormat
import java.util.Date

class EmcIssueUtils {
    companion object {

        fun getFormattedDate(date: Date?): String {
            if (date == null) return ""
            // The output looks like day.month.year - hours:minutes:seconds, in the device's
            // default locale and time zone.
            return SimpleDateFormat("dd.MM.yyyy - HH:mm:ss").format(date)
        }

        fun getLastNotes(issue: IOrder): String {
            if (!TextUtils.isEmpty(issue.notes)) {
                return issue.notes
            }
            // Fall back to the most recent journal entry that has notes
            val journals = issue.journals
            for (i in journals.indices.reversed()) {
                if (!TextUtils.isEmpty(journals[i].notes)) {
                    return journals[i].notes
                }
            }
            // Empty when neither the order nor any journal entry has notes.
            return ""
        }

        fun getStatusName(order: IOrder): Int {
            // Status ids start at 1, the status list at 0
            return RedmineManagerAdapter.statusItems[order.getStatusId() - 1]
        }
    }
}
