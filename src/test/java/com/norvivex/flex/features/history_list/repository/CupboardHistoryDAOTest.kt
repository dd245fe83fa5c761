package com.norvivex.flex.features.history_list.repository

import android.database.sqlite.SQLiteDatabase
import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.model.HistoryPlayable
import com.norvivex.flex.features.history_list.model.HistoryType
import com.norvivex.flex.features.history_list.model.HistoryUser
import nl.qbusict.cupboard.CupboardFactory
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The history cache the history list reads first: per-user rows, de-duplication, the newest rows, deletion. */
@RunWith(RobolectricTestRunner::class)
class CupboardHistoryDAOTest {
    private lateinit var dao: CupboardHistoryDAO

    @Before
    fun openStore() {
        // registered and created as the app's store database does it
        val cupboard = CupboardFactory.cupboard()
        if (!cupboard.isRegisteredEntity(CupboardHistoryDAO.HistoryEntryDTO::class.java)) {
            cupboard.register(CupboardHistoryDAO.HistoryEntryDTO::class.java)
        }
        val db = SQLiteDatabase.create(null)
        cupboard.withDatabase(db).createTables()
        dao = CupboardHistoryDAO(cupboard.withDatabase(db))
    }

    private fun entry(uid: String, at: Long, journalId: Int? = null, callId: Int? = null) = HistoryEntry(
            selected = false,
            type = HistoryType(isEmergency = false, isMissed = journalId != null, isIndividual = true, isVideo = false),
            drawableRes = 7, title = "call $at", createdAt = Date(at),
            caller = HistoryUser(12, "bob"), receiver = HistoryUser(11, "alice"), createdByUserUID = uid,
            playable = callId?.let { HistoryPlayable(length = 3000, serverId = 1, callId = it, channelId = 2) },
            journalId = journalId)

    @Test
    fun entriesAreKeptPerUserNewestFirstAndStoredOnce() {
        val alice = listOf(entry("11:srv:1", 1000, callId = 5), entry("11:srv:1", 3000, journalId = 9))
        dao.putEntries(alice).blockingAwait()
        dao.putEntries(listOf(entry("12:srv:1", 2000, callId = 6))).blockingAwait()
        // the same answer from the recorder again adds nothing
        dao.putEntries(listOf(alice[1])).blockingAwait()

        val read = dao.getEntries("11:srv:1").blockingFirst()
        assertEquals(listOf(3000L, 1000L), read.map { it.createdAt.time })
        assertEquals(alice[0], read[1])
        assertEquals(HistoryPlayable(length = 3000, serverId = 1, callId = 5, channelId = 2), read[1].playable)
        assertEquals(1, dao.getEntries("12:srv:1").blockingFirst().size)
    }

    @Test
    fun latestEntriesAreTheNewestJournalEntryAndTheNewestCall() {
        dao.putEntries(listOf(entry("11:srv:1", 1000, journalId = 1), entry("11:srv:1", 4000, journalId = 2),
                entry("11:srv:1", 2000, callId = 5), entry("11:srv:1", 3000, callId = 6),
                entry("12:srv:1", 9000, callId = 7))).blockingAwait()

        val latest = dao.getLatestEntries("11:srv:1").blockingFirst()
        assertEquals(listOf(2, null), latest.map { it.journalId })
        assertEquals(listOf(4000L, 3000L), latest.map { it.createdAt.time })
    }

    @Test
    fun deletingRemovesTheUsersEntriesWithThoseJournalIds() {
        dao.putEntries(listOf(entry("11:srv:1", 1000, journalId = 1), entry("11:srv:1", 2000, journalId = 2),
                entry("12:srv:1", 3000, journalId = 1))).blockingAwait()

        dao.deleteEntries(listOf(entry("11:srv:1", 1000, journalId = 1))).blockingAwait()

        assertEquals(listOf(2), dao.getEntries("11:srv:1").blockingFirst().map { it.journalId })
        assertEquals(listOf(1), dao.getEntries("12:srv:1").blockingFirst().map { it.journalId })
    }
}
