/*
 * Holds one writable connection, opened by start and closed by stop, and hands out a Cupboard
 * compartment over it only while it is open.
 */
package com.norvivex.flex.service.managers.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import nl.qbusict.cupboard.CupboardFactory
import nl.qbusict.cupboard.DatabaseCompartment

class StoreManagerImpl : StoreManager {

    private var db: SQLiteDatabase? = null

    fun start(context: Context) {
        // Opening a writable database through the helper triggers its onCreate, onUpgrade or
        // onDowngrade as the stored version requires.
        db = StoreDatabaseHelper(context).writableDatabase
    }

    fun stop() = db?.close()

    /** @see [StoreManager.store] */
    override val store: DatabaseCompartment?
        get() {
            // Null before start, after stop, or whenever the connection is closed.
            return CupboardFactory
                    .cupboard()
                    .takeIf { db?.isOpen ?: false }
                    ?.withDatabase(db)
        }
}
