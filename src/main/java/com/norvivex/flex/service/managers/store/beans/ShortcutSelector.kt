/*
 * Cupboard entity for a shortcut entry, with a helper that builds its selection string.
 */
package com.norvivex.flex.service.managers.store.beans

class ShortcutSelector {

    companion object {

        fun getTitleUserQString(
            title: Int,
            userId: Int
        ): String {

            // A userId below 0 drops the user clause: title 5 with user 3 gives titleRes='5' AND
            // userId='3', and title 5 with user -1 gives titleRes='5'.
            return if (userId > -1)
                "titleRes='$title' AND userId='$userId'"
            else
                "titleRes='$title'"
        }
    }

    var _id: Long? = null

    var titleRes: Int = 0

    var shortlisted: Boolean = false

    var position: Int = 0

    var userId: Int = -1
}
