/*
 * Keeps the current user's book entries in a concurrent in-memory map, loaded from the store once
 * at construction. Adds and deletes update both the map and the store. Membership checks read only
 * the map.
 */
package com.norvivex.flex.features.user_list.model

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.store.beans.UserBookEntry
import com.norvivex.flex.service.managers.user.UserManager
import java.util.concurrent.ConcurrentHashMap

class UserBookDbHelper(private val manager: StoreManager?)
{
    /**
     * This is -1 when there is no UserManager or no current user, so queries then use owner id -1.
     */
    private val curUserId = ServiceManagers.get(UserManager::class.java)?.currentUser?.id ?: -1
    
    /**
     * This works only because curUserId is declared above it, since Kotlin runs property
     * initializers in order.
     */
    private val entriesCache = ConcurrentHashMap<Int, Any>(getEntries())
    
    private fun getEntry(entryUserId: Int): UserBookEntry? {
        return manager?.store
                ?.query(UserBookEntry::class.java)
                ?.withSelection(UserBookEntry.getEntryQString(curUserId, entryUserId))
                ?.query()
                ?.firstOrNull()
    }
    
    fun getEntries(): Map<Int, Any> {
        // Entries with a null entryUserId are keyed as -1. For duplicate keys, associateBy keeps
        // the last entry.
        return manager?.store
                ?.query(UserBookEntry::class.java)
                ?.withSelection(UserBookEntry.getEntriesForOwnerQString(curUserId))
                ?.query()
                ?.associateBy { it.entryUserId ?: -1 } ?: mapOf()
    }
    
    fun addEntryByUserId(entryUserId: Int) {
        val entry = getEntry(entryUserId) ?: UserBookEntry(curUserId, entryUserId)
        
        entriesCache.put(entryUserId, entry)
        manager?.store
                ?.put(entry)
    }
    
    fun deleteEntryByUserId(entryUserId: Int) {
        // The id is dropped from the cache even when the store holds no matching entry.
        entriesCache.remove(entryUserId)
        val entry = getEntry(entryUserId)
        if (entry != null) {
            manager?.store
                    ?.delete(entry)
        }
    }
    
    fun containEntryUser(userId: Int): Boolean {
        return entriesCache.get(userId) != null
    }
}
