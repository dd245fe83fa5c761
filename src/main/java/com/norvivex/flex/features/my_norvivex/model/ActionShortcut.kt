/*
 * Base model for a shortcut: title and icon ids plus list state, compared by value and ordered by
 * position.
 */
package com.norvivex.flex.features.my_norvivex.model

import java.util.Comparator

abstract class ActionShortcut(
        var titleRes: Int = 0,
        var iconRes: Int = 0) {

    var shortlisted = false
    var enabled: Boolean = true
    var position: Int = 0

    /**
     * iconRes is left out of equality, and hashCode mixes the same four fields, so equal shortcuts
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is ActionShortcut
                && titleRes == other.titleRes && shortlisted == other.shortlisted && enabled == other.enabled && position == other.position
    }

    override fun hashCode(): Int {
        var result = titleRes
        result = 31 * result + shortlisted.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + position
        return result
    }

    companion object {

        /**
         * Sorts ascending by position; positions 5 and 2 put the 2 first, and a null on either
         * side compares as equal.
         */
        val comparator: Comparator<ActionShortcut> = Comparator { larm, rarm ->
            if (larm?.position != null && rarm?.position != null) larm.position.compareTo(rarm.position) else 0
        }
    }
}
