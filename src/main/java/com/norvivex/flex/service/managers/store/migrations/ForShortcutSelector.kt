/*
 * Version 7 migration that stamps every ShortcutSelector row with the current user's id. It waits
 * up to 10 seconds for the first user from the user manager and writes asynchronously, so
 * onUpgrade can return before the update runs.
 */
package com.norvivex.flex.service.managers.store.migrations

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.store.beans.ShortcutSelector
import com.norvivex.flex.service.managers.user.UserManager

import java.util.concurrent.TimeUnit

import nl.qbusict.cupboard.CupboardFactory

/**
 * Migrations for [ShortcutSelector].
 */
class ForShortcutSelector(val db: SQLiteDatabase) {

    /**
     * Update V.7
     */
    fun toV7() {
        // With no user manager the call does nothing. If no user arrives within 10 seconds, the
        // timeout error is only printed and the rows are left unchanged.
        ServiceManagers.get(UserManager::class.java)
            ?.currentUserObservable()
            ?.timeout(10, TimeUnit.SECONDS)
            ?.firstElement()
            ?.subscribe({ user ->
                CupboardFactory.cupboard().withDatabase(db)
                    .update(
                        ShortcutSelector::class.java,
                        ContentValues().apply { put(ShortcutSelector::userId.name, user.id) })
            }, { it.printStackTrace() })
    }
}
