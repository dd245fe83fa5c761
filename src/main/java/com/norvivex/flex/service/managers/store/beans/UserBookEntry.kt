/*
 * Cupboard entity pairing an owner user id with an entry user id. Its helpers build selection
 * strings from the property names, so the column names follow any rename of those properties.
 */
package com.norvivex.flex.service.managers.store.beans

class UserBookEntry() {

    companion object {

        /**
         *
         * @param ownerUserId [Int]
         * @return [String]
         */
        fun getEntriesForOwnerQString(ownerUserId: Int): String {

            // An owner id below 0 yields an empty string; owner 4 gives ownerUserId='4'.
            return if (ownerUserId > -1)
                String.format("%s='%s'", UserBookEntry::ownerUserId.name, ownerUserId)
            else
                ""
        }

        /**
         *
         * @param ownerUserId [Int]
         * @param entryUserId [Int]
         * @return [String]
         */
        fun getEntryQString(ownerUserId: Int, entryUserId: Int): String {

            // Both ids must be 0 or more, otherwise the result is empty; owner 4 with entry 9
            // gives ownerUserId='4' AND entryUserId='9'.
            return if (ownerUserId > -1 && entryUserId > -1)
                "${UserBookEntry::ownerUserId.name}='$ownerUserId' " +
                        "AND ${UserBookEntry::entryUserId.name}='$entryUserId'"
            else
                ""
        }
    }

    var _id: Long? = null

    var ownerUserId: Int? = null

    var entryUserId: Int? = null

    /**
     * Sets both ids, whereas the no-argument constructor leaves them null.
     */
    constructor(ownerId: Int, entryId: Int) : this() {
        entryUserId = entryId
        ownerUserId = ownerId
    }
}
