/*
 * Keeps history entries in a SQLite table through Cupboard and exposes them as RxJava streams
 * behind the HistoryDAO interface. Each public method wraps a private DB method and subscribes on
 * the io scheduler. The two reads run their query as soon as they are called, while put and the
 * deletes run only when their Completable is subscribed. Rows are HistoryEntryDTO objects whose
 * type, users and playable are held as Gson JSON strings, built by toDTO and read back by fromDTO.
 * putEntries reads the stored rows back first and writes only the entries that are not already
 * there.
 */
package com.norvivex.flex.features.history_list.repository

import android.database.Cursor
import android.util.Log

import com.google.gson.Gson
import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.model.HistoryPlayable
import com.norvivex.flex.features.history_list.model.HistoryType
import com.norvivex.flex.features.history_list.model.HistoryUser
import com.norvivex.flex.features.history_list.repository.interaces.HistoryDAO

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.Date

import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.CupboardFactory
import nl.qbusict.cupboard.DatabaseCompartment

class CupboardHistoryDAO(val store: DatabaseCompartment?): HistoryDAO {

    companion object {
        val TAG : String = CupboardHistoryDAO::class.java.simpleName
        /**
         * Created on first use and shared by every instance and by the converters in
         * HistoryEntryDTO's companion.
         */
        private val cupboard: Cupboard by lazy { CupboardFactory.cupboard() }
        private val gson: Gson by lazy { Gson() }
    }

    override fun getEntries(forUserUID: String, limit: Int, offset: Int): Observable<List<HistoryEntry>> {
        Log.d(TAG, "getEntries: forUserUID: = $forUserUID, limit = $limit, offset = $offset")
        return try {
            // Observable.just evaluates its argument right away, so the query runs on the calling
            // thread and any exception it throws is caught below and returned as an error
            // Observable.
            Observable.just(getEntriesFromDB(forUserUID = forUserUID, limit = limit, offset = offset))
                .subscribeOn(Schedulers.io())
        } catch (e: Exception) {
            Observable.error(e)
        }
    }

    /**
     * Pages through one user's rows, newest first, mapping each row back to a HistoryEntry in
     * cursor order.
     */
    private fun getEntriesFromDB(forUserUID: String, limit: Int = Int.MAX_VALUE, offset: Int = 0): List<HistoryEntry> {
        val historyEntries = mutableListOf<HistoryEntry>()
        var query = store
            ?.query(HistoryEntryDTO::class.java)
            ?.withSelection("createdByUserUID = ?", forUserUID)
            ?.limit(limit)
        // An offset of zero or less adds no offset; with limit 20 and offset 40 the query returns
        // rows 41 to 60 of the newest-first order.
        if (offset >= 1) {
            query = query?.offset(offset)
        }
        // use closes the cursor even when iteration or mapping throws.
        query?.orderBy("created_at desc")?.cursor.use { cursor: Cursor? ->
            for (historyEntryDTO in cupboard.withCursor(cursor).iterate(HistoryEntryDTO::class.java)) {
                historyEntries.add(HistoryEntryDTO.fromDTO(historyEntryDTO))
            }
        }
        Log.d(TAG, "getEntriesFromDB: got ${historyEntries.size} entries for forUserUID = $forUserUID")
        return historyEntries
    }

    override fun getLatestEntries(forUserUID: String): Observable<List<HistoryEntry>> {
        Log.d(TAG, "getLatestEntry: forUserUID = $forUserUID")
        return try {
            Observable.just(getLatestEntriesFromDB(forUserUID))
                .subscribeOn(Schedulers.io())
        } catch (e: Exception) {
            Observable.error(e)
        }
    }

    /**
     * Runs two single-row queries for this user, the newest row with a journal_id and the newest
     * with a playable. It returns at most two entries, journal first, and an empty list when
     * neither exists.
     */
    private fun getLatestEntriesFromDB(forUserUID: String): List<HistoryEntry> {
        val historyEntries = mutableListOf<HistoryEntry>()

        val latestJournalEntry = store
            ?.query(HistoryEntryDTO::class.java)
            ?.withSelection("journal_id IS NOT NULL AND createdByUserUID = ?", forUserUID)
            ?.orderBy("created_at desc")
            ?.get()
        latestJournalEntry?.let { historyEntries.add(HistoryEntryDTO.fromDTO(it)) }

        val latestCallEntry = store
            ?.query(HistoryEntryDTO::class.java)
            ?.withSelection("playable IS NOT NULL AND createdByUserUID = ?", forUserUID)
            ?.orderBy("created_at desc")
            ?.get()
        latestCallEntry?.let { historyEntries.add(HistoryEntryDTO.fromDTO(it)) }

        var logString = ""
        for (historyEntry in historyEntries) {
            // Both checks run for each entry, so an entry with a journal id and a playable adds
            // two parts to the log.
            if (historyEntry.journalId != null) logString += ", uajItem createdAt = ${historyEntry.createdAt}"
            if (historyEntry.playable != null) logString += ", call createdAt = ${historyEntry.createdAt}"
        }
        Log.d(TAG,
            "getLatestEntryFromDB: forUserUID = $forUserUID" +
                    logString +
                    if (logString.isEmpty()) " not found" else ""
        )

        return historyEntries
    }

    override fun putEntries(entries: List<HistoryEntry>): Completable {
        Log.d(TAG, "putEntries: ${entries.size} entries")
        return try {
            // fromAction defers the write until subscription, so the catch below only sees errors
            // raised while building the Completable; DB errors arrive through onError.
            Completable.fromAction { putEntriesToDB(entries) }
                .subscribeOn(Schedulers.io())
        } catch (e: Exception) {
            Completable.error(e)
        }
    }

    /**
     * Inserts only the entries not already stored, comparing them against rows created at or after
     * the earliest incoming time.
     */
    private fun putEntriesToDB(entries: List<HistoryEntry>) {
        if (entries.isEmpty()) return
        // The minBy fallback is only reached for an empty list, which has already returned.
        val earliestCreatedAt = entries.minBy { it.createdAt }?.createdAt?.time ?: 0L
        val newEntriesDTO = entries.map { HistoryEntryDTO.toDTO(it) }
        // Only stored rows with created_at at or after the oldest incoming entry are compared. For
        // entries at 1000 and 2000 ms, rows with created_at >= 1000 are read.
        store
            ?.query(HistoryEntryDTO::class.java)
            ?.withSelection("created_at >= ?", earliestCreatedAt.toString())
            ?.cursor.use { cursor: Cursor? ->
                // stored rows carry an _id that fresh DTOs lack, so it is left out of the comparison
                val cachedDTO =
                    cupboard.withCursor(cursor).list(HistoryEntryDTO::class.java).map { it.copy(_id = null) }
                // Data class equality compares every field, and the JSON columns are compared as
                // text. An incoming entry equal to a stored row in all fields but _id is dropped.
                // Two equal incoming entries are both kept, because each is checked only against
                // stored rows.
                val newDTO = newEntriesDTO.filter { !cachedDTO.contains(it) }
                if (newDTO.isNotEmpty()) {
                    // The DTOs carry a null _id, so Cupboard inserts each of them as a new row.
                    store?.put(newDTO)
                }
                Log.d(TAG, "putEntriesToDB: put ${newDTO.size} new entries to DB")
            }
    }

    override fun deleteEntries(entries: List<HistoryEntry>): Completable {
        Log.d(TAG, "deleteEntries: ${entries.size} entries")
        return try {
            Completable.fromAction { deleteEntriesFromDB(entries) }
                .subscribeOn(Schedulers.io())
        } catch (e: Exception) {
            Completable.error(e)
        }
    }

    /**
     * Deletes, for each entry, the first stored row with the same journal_id and owner.
     */
    private fun deleteEntriesFromDB(entries: List<HistoryEntry>) {
        if (entries.isEmpty()) return
        // The first entry's owner is used for every entry, so the list is expected to belong to
        // one user.
        val createdByUserUID = entries[0].createdByUserUID
        var deletedEntriesCount = 0
        for (entry in entries) {
            val journalId = entry.journalId
            // get returns the first matching row, so at most one row is removed per entry.
            val historyEntryToDelete = store
                ?.query(HistoryEntryDTO::class.java)
                ?.withSelection("journal_id = ? AND createdByUserUID = ?", journalId.toString(), createdByUserUID)
                ?.get()
            // == true maps a null result, from a missing row or a null store, to not deleted.
            val isDeleted =
                historyEntryToDelete?._id?.let { store?.delete(HistoryEntryDTO::class.java, it) } == true

            if (isDeleted) deletedEntriesCount++
        }
        Log.d(TAG, "deleteEntriesFromDB: deleted $deletedEntriesCount entries from DB")
    }

    override fun deleteAllEntries(): Completable  {
        Log.d(TAG, "deleteAllEntries")
        return try {
            Completable.fromAction { deleteAllEntriesFromDB() }
                .subscribeOn(Schedulers.io())
        } catch (e: Exception) {
            Completable.error(e)
        }
    }

    private fun deleteAllEntriesFromDB() {
        // No selection is given, so the rows of every user are removed.
        store?.delete(HistoryEntryDTO::class.java)
        Log.d(TAG, "deleteAllEntriesFromDB: deleted all entries from DB")
    }

    /**
     * Serialized by toDTO into the type column of HistoryEntryDTO.
     */
    data class HistoryTypeDTO(
        var is_emergency: Boolean? = null,
        var is_missed: Boolean? = null,
        var is_individual: Boolean? = null,
        var is_video: Boolean? = null
    )

    data class HistoryUserDTO(
        var id: Int? = null,
        var name: String? = null
    ) {
        // users are identified by id alone
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as HistoryUserDTO

            if (id != other.id) return false

            return true
        }

        /**
         * Hashes only id, which keeps it consistent with equals; a null id hashes to 0.
         */
        override fun hashCode(): Int {
            return id ?: 0
        }
    }

    data class HistoryPlayableDTO(
        var length: Int? = null,
        var server_id: Int? = null,
        var call_id: Int? = null,
        var channel_id: Int? = null
    )

    /**
     * The field names are the column names used in the selection strings above (created_at,
     * journal_id, playable, createdByUserUID), so renaming a field breaks those queries. _id is
     * the row key Cupboard assigns on insert.
     */
    data class HistoryEntryDTO(
        var _id: Long? = null,
        var type: String? = null,
        var drawable_res: Int? = null,
        var title: String? = null,
        var created_at: Long? = null, //Long because of SQLite DB store
        var caller: String? = null,
        var receiver: String? = null,
        var createdByUserUID: String? = null,
        var playable: String? = null,
        var journal_id: Int? = null
    ) {
        companion object {
            /**
             * Missing scalar columns fall back to 0 for drawableRes, an empty string for title and
             * owner, and Date(0) for createdAt. A null playable column stays null.
             */
            fun fromDTO(historyEntryDTO: HistoryEntryDTO): HistoryEntry =
                HistoryEntry(
                    false,
                    type = gson.fromJson(historyEntryDTO.type, HistoryType::class.java),
                    drawableRes = historyEntryDTO.drawable_res ?: 0,
                    title = historyEntryDTO.title ?: "",
                    createdAt = Date(historyEntryDTO.created_at ?: 0L),
                    caller = gson.fromJson(historyEntryDTO.caller, HistoryUser::class.java),
                    receiver = gson.fromJson(historyEntryDTO.receiver, HistoryUser::class.java),
                    createdByUserUID = historyEntryDTO.createdByUserUID ?: "",
                    playable = historyEntryDTO.playable?.let {
                        gson.fromJson(it, HistoryPlayable::class.java)
                    },
                    journalId = historyEntryDTO.journal_id
                )
            /**
             * Leaves _id null, so the result compares equal to a stored row with the same data
             * once that row's _id is cleared.
             */
            fun toDTO(historyEntry: HistoryEntry): HistoryEntryDTO =
                HistoryEntryDTO(
                    type = gson.toJson(
                        HistoryTypeDTO (
                            is_emergency = historyEntry.type.isEmergency,
                            is_missed = historyEntry.type.isMissed,
                            is_individual = historyEntry.type.isIndividual,
                            is_video = historyEntry.type.isVideo
                        )
                    ),
                    drawable_res = historyEntry.drawableRes,
                    title = historyEntry.title,
                    created_at = historyEntry.createdAt.time,
                    caller = gson.toJson(
                        HistoryUserDTO(
                            id = historyEntry.caller.id,
                            name = historyEntry.caller.name
                        )
                    ),
                    receiver = gson.toJson(
                        HistoryUserDTO(
                            id = historyEntry.receiver.id,
                            name = historyEntry.receiver.name
                        )
                    ),
                    createdByUserUID = historyEntry.createdByUserUID,
                    playable = historyEntry.playable?.let {
                        gson.toJson(
                            HistoryPlayableDTO(
                                length = it.length,
                                server_id = it.serverId,
                                call_id = it.callId,
                                channel_id = it.channelId
                            )
                        )
                    },
                    journal_id = historyEntry.journalId
                )
        }
    }

}
