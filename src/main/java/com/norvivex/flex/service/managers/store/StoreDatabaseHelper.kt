/*
 * Opens the on-device SQLite store and lets Cupboard build its schema from the entity classes
 * registered in the companion. Creation builds every registered table. An upgrade lets Cupboard
 * add what is missing and then may run the hand-written V7 step. A downgrade drops and rebuilds
 * all tables, so stored rows are lost. Registration runs before any of these callbacks, because
 * the companion initializer runs when the class is first initialized.
 */
package com.norvivex.flex.service.managers.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.norvivex.flex.features.history_list.repository.CupboardHistoryDAO
import com.norvivex.flex.features.indoor.repository.CupboardTrainDAO
import com.norvivex.flex.service.managers.store.beans.ListenChannel
import com.norvivex.flex.service.managers.store.beans.MuteChannel
import com.norvivex.flex.service.managers.store.beans.MuteUser
import com.norvivex.flex.service.managers.store.beans.ShortcutSelector
import com.norvivex.flex.service.managers.store.beans.UserBookEntry
import com.norvivex.flex.service.managers.store.migrations.ForShortcutSelector

import nl.qbusict.cupboard.CupboardFactory

class StoreDatabaseHelper(
        context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        private const val DATABASE_NAME = "store.db"
        private const val DATABASE_VERSION = 10

        /**
         * Runs once, when the class is first initialized, so the global Cupboard instance knows
         * every entity before createTables, upgradeTables or dropAllTables work over the
         * registered set.
         */
        init {
            CupboardFactory.cupboard().apply {
                register(ListenChannel::class.java)
                register(MuteChannel::class.java)
                register(MuteUser::class.java)
                register(ShortcutSelector::class.java)
                register(UserBookEntry::class.java)
                register(CupboardTrainDAO.CollectedTrainedData::class.java)
                register(CupboardTrainDAO.TrainedPoint::class.java)
                register(CupboardHistoryDAO.HistoryEntryDTO::class.java)
            }
        }
    }

    /** @see [SQLiteOpenHelper.onCreate] */
    override fun onCreate(db: SQLiteDatabase) {
        CupboardFactory
                .cupboard()
                .withDatabase(db).createTables()
    }

    /** @see [SQLiteOpenHelper.onUpgrade] */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        CupboardFactory
                .cupboard()
                .withDatabase(db).upgradeTables()

        // Runs only when the target version is exactly 7. It comes after upgradeTables, so the
        // userId column the migration writes to is in place first.
        if (newVersion == 7) {
            ForShortcutSelector(db).toV7()
        }
    }

    /** @see [SQLiteOpenHelper.onDowngrade] */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop then recreate, so a downgrade always ends on empty tables matching the current
        // entity classes.
        CupboardFactory
                .cupboard()
                .withDatabase(db).dropAllTables()
        CupboardFactory
                .cupboard()
                .withDatabase(db).createTables()
    }
}
