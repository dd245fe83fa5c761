/*
 * Builds the current user's call history from two remote sources and caches the results locally.
 * The sources are missed-call records from a user action journal and call records from the
 * recorder server. getItems emits a loading state, then rows from HistoryDAO, then the remote
 * result. requestNewItems uses the newest cached entries to set "since" dates, queries both
 * sources in parallel under a timeout, and zips their results. It merges them into HistoryEntry
 * objects and writes full successes back to the DAO. Every row is keyed by currentUserUID.
 * getCallData serves a call's bytes from a file cache and falls back to downloading and caching
 * them.
 */
package com.norvivex.flex.features.history_list.repository

import android.util.Log
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem
import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.model.HistoryPlayable
import com.norvivex.flex.features.history_list.model.HistoryType
import com.norvivex.flex.features.history_list.model.HistoryUser
import com.norvivex.flex.features.history_list.repository.interaces.HistoryDAO
import com.norvivex.flex.features.history_list.repository.interaces.HistoryRepo
import com.norvivex.flex.features.uaj.StringToUserActionType
import com.norvivex.flex.features.uaj.UAIndividualCallMissed
import com.norvivex.flex.features.uaj.UAIndividualCallOffline
import com.norvivex.flex.features.uaj.UAPtvCallMissed
import com.norvivex.flex.features.uaj.UAVideoCallMissed
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.recorder.retrofit.RecorderApi
import com.norvivex.recorder.retrofit.beans.HistoryCall
import com.norvivex.recorder.retrofit.beans.User
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * recorderApi may be null; the history and download paths then produce error states instead of
 * throwing. server is used only inside currentUserUID. stringByRes and userNameById are lookups
 * used to build entry titles.
 */
class HistoryRepoImpl(
        private val currentUserId: Int,

        private val recorderApi: RecorderApi?,

        private val historyDAO: HistoryDAO,

        private val uajFeatureHelper: FeatureHelper<UserActionJournalFeature>,

        private val allEmergencyCallsAllowed: () -> Boolean,

        private val port: Int,

        server: String,

        private val stringByRes: (Int) -> String,

        private val userNameById: (Int) -> String,

        private val cacheDir: String,

        private val requestTimeout: Long

) : HistoryRepo {
    /**
     * For example, user 12 on server "srv" port 5000 gives "12:srv:5000". It keys every DAO read
     * and is stamped into each entry's createdByUserUID, so different accounts or servers never
     * share cached rows.
     */
    private val currentUserUID = "$currentUserId:$server:$port"

    /**
     * The time zone is forced to GMT, so the literal "+00:00" suffix is correct. Milliseconds are
     * dropped: any instant within a second formats to the same string.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.ENGLISH)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }

    companion object {
        private val TAG = HistoryRepoImpl::class.java.simpleName
        /**
         * Keys of the map built in requestNewItems, holding the lower date bound for each remote
         * source.
         */
        private const val CALL_DATE = "callDate"
        private const val UAJ_DATE = "uajDate"

        /**
         * Query parameter names sent to the recorder's getAllCalls; the scope key is chosen per
         * call by allEmergencyCallsAllowed.
         */
        private const val SCOPE_OWN_CALLS = "user_id"
        private const val SCOPE_OWN_CALLS_ALL_EMERGENCY = "flex_user_id"
        private const val SERVER_ID = "server_id"
        private const val DATE_QUERY = "time"

        /**
         * Sentinel meaning "no lower date bound". The != checks compare Date values by time, so
         * any Date at epoch millisecond 0 is treated as absent.
         */
        private val NULL_DATE = Date(0L)
        /**
         * Shared instances read only for their text and icon resource ids; TYPE_IND_MISSED is the
         * fallback when a journal type string is unknown.
         */
        private val TYPE_IND_OFFLINE = UAIndividualCallOffline()
        private val TYPE_IND_MISSED = UAIndividualCallMissed()

        private const val CACHE_FILE_PREFIX = "norvivex_history_"
    }

    /**
     * Emission order: Loading(empty) from startWith comes first. After that, the DB branch and the
     * remote branch are merged with no fixed order between them. Each branch turns its own failure
     * into an Error state, so one failing source still lets the other deliver. perPage and page
     * matter only when allItems is true.
     */
    override fun getItems(allItems: Boolean, perPage: Int, page: Int): Flowable<ResultState<List<HistoryEntry>>> {
        val newItemsFromRemote = requestNewItems()
        val itemsFromDB = if (allItems) getItemsFromDB(perPage, page) else Observable.just(emptyList())

        val result = Flowable.merge(itemsFromDB.toFlowable(BackpressureStrategy.BUFFER)
                .flatMap<ResultState<List<HistoryEntry>>> { itemsFromDB ->
                    Log.d(TAG, "getItems: cachedItems: $itemsFromDB")
                    // With allItems false the DB branch still emits Loading(empty), so the
                    // subscriber sees two empty Loading states before the remote result.
                    if (!allItems)
                        Flowable.just(ResultState.Loading(emptyList()))
                    else
                        Flowable.just(ResultState.Loading(itemsFromDB))


                }
                .onErrorReturn { error -> ResultState.Error(error, emptyList()) },

                newItemsFromRemote.toFlowable(BackpressureStrategy.BUFFER)
                        .onErrorReturn { error -> ResultState.Error(error, emptyList()) }
        )
        return result
                .startWith(ResultState.Loading(emptyList()))
                .subscribeOn(Schedulers.io())
    }

    /**
     * latestUajId and callCreatedAt are captured variables. The date-computing map writes them and
     * the later filters read them, so the filters depend on fromDate having emitted first within
     * the same chain. Both branches subscribe to fromDate. latestUajId only ever grows to the
     * maximum, so repeated runs agree.
     */
    private fun requestNewItems(): Observable<ResultState<List<HistoryEntry>>> {
        var latestUajId = 0

        // A DAO failure becomes an empty list, so both bounds end up null and both sources are
        // fetched without a date. Later matching entries overwrite earlier ones, so each date
        // comes from the last qualifying entry in the DAO's order.
        val fromDate = historyDAO.getLatestEntries(currentUserUID)
                .onErrorReturn { emptyList() }
                .map { cachedItems ->
                    val result = HashMap<String, Long?>()

                    cachedItems.forEach {
                        val uajId = it.journalId

                        if (uajId != null) {
                            // The added second pushes the bound past the cached entry at the
                            // formatter's second precision. For example, a cached entry at
                            // 10:00:00.400 gives 10:00:01.400, formatted as 10:00:01, so a ">="
                            // query no longer returns the 10:00:00 record.
                            result[UAJ_DATE] = it.createdAt.time + 1000
                            if (uajId > latestUajId) latestUajId = uajId
                        }

                        if (it.playable != null) {
                            // An entry built from a recorder call has a playable, so it moves the
                            // call bound. An offline entry paired with a call sets both bounds.
                            result[CALL_DATE] = it.createdAt.time + 1000
                        }
                    }

                    // Both keys are always present afterwards; null means "fetch without a date
                    // filter".
                    if (!result.containsKey(UAJ_DATE)) result[UAJ_DATE] = null
                    if (!result.containsKey(CALL_DATE)) result[CALL_DATE] = null

                    result
                }

        // If the feature's interactor is null, the branch becomes an Error state. The timeout
        // replaces a slow branch with an Error("timeout"), so zip always gets one result from each
        // side.
        val uajItems = fromDate
                .flatMap { idMap ->
                    uajFeatureHelper.wt()
                            .flatMap { uajFeature ->
                                uajFeature.userActionJournalInteractor?.let {
                                    // With no cached journal entry NULL_DATE is passed, and
                                    // getUajFilters then adds no FromDate filter.
                                    it.getEntries(getUajFilters(
                                            idMap[UAJ_DATE]?.let { Date(it) } ?: NULL_DATE
                                    ))
                                } ?: Observable.error(Exception("Unable to requestNewItems. uajInteractor is null"))
                            }
                }
                .map {
                    // A null id counts as 0, which is never greater than latestUajId (at least 0),
                    // so such items are always dropped. For example, with latestUajId 40 and
                    // server ids 39, 40, 41, only 41 is kept. A null items list becomes empty.
                    ResultState.Success(it.items?.filter { (it.id
                            ?: 0) > latestUajId }
                            ?: emptyList<UserActionJournalItem>())
                        as ResultState<List<UserActionJournalItem>>
                }
                .onErrorReturn { error -> ResultState.Error(error, emptyList()) }
                .timeout(requestTimeout, TimeUnit.SECONDS, Observable.just(ResultState.Error(Exception("timeout"), emptyList())))


        // Set only when a cached call bound exists; while null, the filter below keeps every call.
        var callCreatedAt: Long? = null

        val callItems = fromDate
                .flatMap { idMap ->
                    recorderApi?.getAllCalls(
                            queries = getCallQueries(
                                    userId = currentUserId,
                                    date = idMap[CALL_DATE]?.let {
                                        callCreatedAt = it
                                        Date(it)
                                    } ?: NULL_DATE
                            )
                    ) ?: Observable.error(Exception("RecorderApi == null"))
                }
                .map {
                    // Drops calls that began before the exact millisecond bound, refining the
                    // server's second-precision ">=" query. For example, with a bound of
                    // 10:00:01.400, a returned call beginning at 10:00:01.000 is removed. Calls
                    // with no begin time are kept.
                    ResultState.Success(it.body()?.calls?.toList()?.filter {
                        when (callCreatedAt) {
                            null -> true
                            else -> it.begin?.time.let { it == null || it >= callCreatedAt!! }
                        }
                    } ?: emptyList())
                        as ResultState<List<HistoryCall>>
                }
                .onErrorReturn { error -> ResultState.Error(error, emptyList()) }
                .timeout(requestTimeout, TimeUnit.SECONDS, Observable.just(ResultState.Error(Exception("timeout"), emptyList())))


        // zip waits for one result from each branch. Only a full Success is written to the DB, so
        // partial results reach the caller but are not cached. The write is started here without
        // being awaited.
        return Observable.zip(uajItems, callItems, BiFunction { uajResult: ResultState<List<UserActionJournalItem>>, callResult: ResultState<List<HistoryCall>> ->
                    Log.d(TAG, "requestNewItems: zipping: uajResult: $uajResult, callResult: $callResult")

                    val items = historyEntryMerger(uajResult, callResult)
                    (if (items is ResultState.Success) items.data else null)?.let {
                        writeToDB(it)
                    }

                    items
                })
                .subscribeOn(Schedulers.io())
    }

    private fun currentHistoryUser() = HistoryUser(currentUserId, userNameById(currentUserId))

    /**
     * Asks the journal for the three missed or offline call types, addressed to or sent by the
     * current user, optionally from a date onward.
     */
    private fun getUajFilters(date: Date): List<UserActionJournalFilters> {
        val filters: MutableList<UserActionJournalFilters> = ArrayList()

        filters.add(UserActionJournalFilters.Type(values = listOf(
                UAIndividualCallMissed().typeString,
                UAIndividualCallOffline().typeString,
                UAVideoCallMissed().typeString
        )))

        // filter for recipient uaj
        filters.add(UserActionJournalFilters.ToUser(values = listOf("$currentUserId")))

        // filter for caller uaj
        filters.add(UserActionJournalFilters.FromUser(values = listOf("$currentUserId")))

        if (date != NULL_DATE)
            filters.add(UserActionJournalFilters.FromDate(value = dateFormat.format(date)))

        return filters
    }

    private fun getCallQueries(userId: Int, date: Date): Map<String, String> {
        // For example, user 12, port 5000, emergency scope allowed and a date given yields
        // flex_user_id=12, time=">=" plus the formatted date, and server_id=5000. The port value
        // is what is sent as server_id.
        val scopeKey = if (allEmergencyCallsAllowed()) SCOPE_OWN_CALLS_ALL_EMERGENCY else SCOPE_OWN_CALLS
        // The scope key is always sent. Without a date, only the scope key and server_id are
        // sent.
        val queries: MutableMap<String, String> = hashMapOf(Pair(scopeKey, "$userId"))
        if (date != NULL_DATE)
            queries[DATE_QUERY] = ">=" + dateFormat.format(date)
        queries[SERVER_ID] = "$port"

        return queries
    }

    /**
     * Calls flagged missed == true are candidates for pairing with offline journal items. Calls
     * with missed false or null become received-call entries. Journal-derived entries come first
     * in the list, followed by received calls, with no sorting here. Missed calls that match no
     * offline journal item produce no entry.
     */
    private fun historyEntryMerger(
            uajResult: ResultState<List<UserActionJournalItem>>,
            callResult: ResultState<List<HistoryCall>>
    ): ResultState<List<HistoryEntry>> {
        val uajList = (uajResult as? ResultState.Success)?.data ?: emptyList()
        val callList = (callResult as? ResultState.Success)?.data ?: emptyList()

        val listMissed = arrayListOf<HistoryCall>()
        val listReceived = arrayListOf<HistoryCall>()

        callList.forEach {
            if (it.missed == true) listMissed.add(it) else listReceived.add(it)
        }

        val historyList = arrayListOf<HistoryEntry>()

        // A type string missing from the map gives null and falls to the else branch, which
        // handles it as a plain missed call.
        uajList.forEach { uajItem ->
            val type = StringToUserActionType.sMap[uajItem.type]
            when (type) {
                is UAIndividualCallOffline -> {
                    var isPlayableOffline = false

                    // Every matching missed call adds its own playable entry, so one offline
                    // journal item can yield several entries.
                    listMissed.forEach {
                        val uajCreatedAt = uajItem.createdAt?.time
                        val callCreatedAt = it.begin?.time

                        val uajFromUser = uajItem.fromUser ?: -1
                        val callFromUser = it.sender?.id

                        // The integer division makes the window strictly under 2000 ms: a 1999 ms
                        // gap gives 1 and matches, while a 2000 ms gap gives 2 and does not. The
                        // sender ids must also match and both timestamps must be present.
                        if (callFromUser != null && uajFromUser == callFromUser
                                && uajCreatedAt != null && callCreatedAt != null
                                && Math.abs(uajCreatedAt - callCreatedAt) / 1000 < 2) {
                            historyList.add(mapPlayableOfflineToEntry(uajItem, it))
                            isPlayableOffline = true
                        }
                    }

                    // With no matching recording the offline item still appears, but without a
                    // playable.
                    if (!isPlayableOffline) historyList.add(mapNotPlayableOfflineToEntry(uajItem))
                }
                else -> {
                    historyList.add(mapMissedToEntry(uajItem))
                }
            }
        }

        listReceived.forEach {
            historyList.add(mapReceivedCallToEntry(it))
        }

        // Error messages are concatenated with no separator, and a null message renders as the
        // text "null". The "Unknown error" fallback applies when the messages are empty, or when a
        // non-Success input is not an Error. The partially built list is returned alongside the
        // error.
        var errorMsg = ""

        val result: ResultState<List<HistoryEntry>> =
                if (uajResult is ResultState.Success && callResult is ResultState.Success) {
                    ResultState.Success(historyList)
                } else {
                    if (uajResult is ResultState.Error)
                        errorMsg += "${uajResult.throwable.message}"
                    if (callResult is ResultState.Error)
                        errorMsg += "${callResult.throwable.message}"
                    if (errorMsg.isBlank()) errorMsg = "Unknown error"
                    ResultState.Error(Exception(errorMsg), historyList)
                }

        return result
    }

    /**
     * The entry carries both journalId and playable, so later runs of requestNewItems count it
     * toward both date bounds. Caller and receiver come from the call record, with the current
     * user as the receiver fallback.
     */
    private fun mapPlayableOfflineToEntry(uajItem: UserActionJournalItem, missedCall: HistoryCall): HistoryEntry {
        val type = HistoryType(
                isEmergency = false,
                isMissed = true,
                isIndividual = true,
                isVideo = false
        )
        val fromUser = uajItem.fromUser
        val toUser = uajItem.toUser

        // Picks whichever side is not the current user. For example, fromUser 12 (current) and
        // toUser 7 gives 7. If neither qualifies, the result is 0.
        val opponentUserId =
                when {
                    fromUser != null && fromUser != currentUserId -> fromUser
                    toUser != null && toUser != currentUserId -> toUser
                    else -> 0
                }

        val title = TYPE_IND_OFFLINE.let {
            composeMissedTitle(
                    resId = it.resourceTextId,
                    userName = userNameById(opponentUserId)
            )
        }

        val icon = TYPE_IND_OFFLINE.resourceIconId

        return HistoryEntry(
                selected = false,
                type = type,
                drawableRes = icon,
                title = title,
                createdAt = uajItem.createdAt ?: NULL_DATE,
                caller = missedCall.sender?.let { HistoryUser(it.id ?: 0, it.name ?: "") }
                        ?: HistoryUser(0, ""),
                receiver = missedCall.user?.let { HistoryUser(it.id ?: 0, it.name ?: "") }
                        ?: currentHistoryUser(),
                createdByUserUID = currentUserUID,
                playable = HistoryPlayable(
                        callId = missedCall.callId,
                        channelId = missedCall.channel?.id,
                        length = missedCall.length ?: 0,
                        serverId = port
                ),
                journalId = uajItem.id
        )
    }

    /**
     * Resolved resource text, one space, then the name.
     */
    private fun composeMissedTitle(resId: Int, userName: String) =
            "${stringByRes(resId)} $userName"

    /**
     * The same title and type as the playable case, but caller and receiver come from journal ids.
     * Having no playable, it affects only the journal date bound later.
     */
    private fun mapNotPlayableOfflineToEntry(uajItem: UserActionJournalItem): HistoryEntry {
        val fromUser = uajItem.fromUser
        val toUser = uajItem.toUser

        val opponentUserId =
                when {
                    fromUser != null && fromUser != currentUserId -> fromUser
                    toUser != null && toUser != currentUserId -> toUser
                    else -> 0
                }

        val type = HistoryType(
                isEmergency = false,
                isMissed = true,
                isIndividual = true,
                isVideo = false
        )

        val title = TYPE_IND_OFFLINE.let {
            composeMissedTitle(
                    resId = it.resourceTextId,
                    userName = userNameById(opponentUserId)
            )
        }

        val icon = TYPE_IND_OFFLINE.resourceIconId

        return HistoryEntry(
                selected = false,
                type = type,
                drawableRes = icon,
                title = title,
                createdAt = uajItem.createdAt ?: NULL_DATE,
                caller = composeUserById(fromUser ?: 0),
                receiver = composeUserById(toUser ?: 0),
                createdByUserUID = currentUserUID,
                playable = null,
                journalId = uajItem.id
        )
    }

    private fun composeUserById(userId: Int)=
            HistoryUser(id = userId, name = userNameById(userId))

    /**
     * Unlike the offline mappers, the title always names fromUser, even when that is the current
     * user. An unknown type falls back to TYPE_IND_MISSED's icon and text.
     */
    private fun mapMissedToEntry(uajItem: UserActionJournalItem): HistoryEntry {
        val type = StringToUserActionType.sMap[uajItem.type]

        return HistoryEntry(
                selected = false,
                type = composeHistoryType(type),
                drawableRes = type?.resourceIconId ?: TYPE_IND_MISSED.resourceIconId,
                title = composeMissedTitle(
                        resId = (type ?: TYPE_IND_MISSED).resourceTextId,
                        userName = userNameById(uajItem.fromUser ?: 0)
                ),
                createdAt = uajItem.createdAt ?: NULL_DATE,
                caller = composeUserById(uajItem.fromUser ?: 0),
                receiver = composeUserById(uajItem.toUser ?: 0),
                createdByUserUID = currentUserUID,
                playable = null,
                journalId = uajItem.id
        )
    }

    /**
     * Only UAPtvCallMissed maps to non-individual. UAVideoCallMissed and UAPtvCallMissed set
     * isVideo, and anything else defaults to individual audio missed.
     */
    private fun composeHistoryType(type: UserActionType?) =
            when(type) {
                is UAIndividualCallMissed -> HistoryType(isEmergency = false, isMissed = true, isIndividual = true, isVideo = false)
                is UAVideoCallMissed -> HistoryType(isEmergency = false, isMissed = true, isIndividual = true, isVideo = true)
                is UAPtvCallMissed -> HistoryType(isEmergency = false, isMissed = true, isIndividual = false, isVideo = true)
                else -> HistoryType(isEmergency = false, isMissed = true, isIndividual = true, isVideo = false)
            }

    private fun mapReceivedCallToEntry(call: HistoryCall): HistoryEntry {
        // callType 1 means individual. Anything else is treated as a group call, marked emergency
        // only when call.emergency is set. When the sender is the current user, the outgoing icon
        // variant is used.
        val isIndivCall = call.callType.let { it == 1 }
        val isMyCall = call.sender?.id?.let { currentUserId == it } ?: false
        val type: HistoryType
        val icon: Int
        val title: String

        if (isIndivCall) {
            type = HistoryType(
                    isEmergency = call.emergency,
                    isMissed = call.missed ?: false,
                    isIndividual = true,
                    isVideo = false
            )
            icon = if (isMyCall) R.drawable.ic_history_out_call else R.drawable.ic_history_in_call
            title = composeReceivedIndividualTitle(
                    fromUser = call.sender,
                    toUser = call.user
            )
        } else if (call.emergency) {
            type = HistoryType(
                    isEmergency = true,
                    isMissed = call.missed ?: false,
                    isIndividual = false,
                    isVideo = false
            )
            icon = if (isMyCall) R.drawable.ic_history_emergency_out_call else R.drawable.ic_history_emergency_in_call
            // A missing channel name renders as the text "null".
            title = "${call.channel?.name}"
        } else {
            type = HistoryType(
                    isEmergency = false,
                    isMissed = call.missed ?: false,
                    isIndividual = false,
                    isVideo = false
            )
            icon = if (isMyCall) R.drawable.ic_history_group_out_call else R.drawable.ic_history_group_in_call

            val takenPartUsers = HashSet<String>()
            // The set removes duplicate names, and listener changes with no user or name are
            // skipped. HashSet iteration order is unspecified, so names may appear in any order.
            call.listenersChanges?.forEach { takenPartUsers.add(it.user?.name ?: return@forEach) }
            title = composeReceivedGroupTitle(
                    channelName = call.channel?.name,
                    listeners = takenPartUsers
            )
        }

        // journalId is null, so this entry counts only toward the call date bound in later
        // refreshes.
        return HistoryEntry(
                selected = false,
                type = type,
                drawableRes = icon,
                title = title,
                createdAt = call.begin ?: NULL_DATE,
                caller = call.sender?.let { HistoryUser(it.id ?: 0, it.name ?: "") }
                        ?: HistoryUser(0, ""),
                receiver = call.user?.let { HistoryUser(it.id ?: 0, it.name ?: "") }
                        ?: currentHistoryUser(),
                createdByUserUID = currentUserUID,
                playable = HistoryPlayable(
                        callId = call.callId,
                        channelId = call.channel?.id,
                        length = call.length ?: 0,
                        serverId = port
                ),
                journalId = null
        )
    }

    private fun composeReceivedIndividualTitle(fromUser: User?, toUser: User?): String {
        // For example, "A -> B"; a missing user renders as "null".
        return "${fromUser?.name} -> ${toUser?.name}"
    }

    private fun composeReceivedGroupTitle(channelName: String?, listeners: Set<String>): String {
        // For example, channel "Ops" with listeners x and y gives "Ops: x, y".
        return "${channelName?.let { "$it: " }}${listeners.joinToString(", ")}"
    }

    /**
     * Started without waiting; the caller continues before the insert completes.
     */
    private fun writeToDB(entries: List<HistoryEntry>) {
        historyDAO.putEntries(entries)
                .subscribe()
    }

    private fun getItemsFromDB(perPage: Int, page: Int): Observable<List<HistoryEntry>> {
        // Int.MAX_VALUE means no paging. Otherwise the DAO gets perPage and perPage * page, so 20
        // per page on page 2 gives 40.
        return if (perPage == Int.MAX_VALUE) {
            historyDAO.getEntries(currentUserUID)
        } else {
            historyDAO.getEntries(currentUserUID, perPage, perPage * page)
        }
    }

    /**
     * Started without waiting, like writeToDB.
     */
    override fun removeMissed(entries: List<HistoryEntry>) {
        historyDAO.deleteEntries(entries)
                .subscribe()
    }

    /**
     * A missing callId yields an Error with empty bytes. A cache hit is returned as is; otherwise
     * the bytes are downloaded and cached. Any stream error becomes an Error with an empty array.
     */
    override fun getCallData(historyEntry: HistoryEntry, isNewApi: Boolean): Observable<ResultState<ByteArray>> {
        return historyEntry.playable?.callId?.let { callId ->
            loadCallFromCache(
                    callId = callId
            ).flatMap { cacheLoadResult ->
                if (cacheLoadResult is ResultState.Success)
                    Observable.just(cacheLoadResult)

                else
                    downloadAndCache(
                            serverId = historyEntry.playable?.serverId,
                            callId = callId,
                            isNewApi = isNewApi
                    )

            }
                    .onErrorReturn { result -> ResultState.Error(result, ByteArray(0)) }
        } ?: Observable.just(
                ResultState.Error(
                        Exception("callId == null"),
                        ByteArray(0)
                )
        )
    }

    private fun loadCallFromCache(callId: Int): Observable<ResultState<ByteArray>> {

        // callId -1 or an empty cacheDir skips the file system entirely. mkdir creates only the
        // last directory level.
        if (callId != -1 && cacheDir.isNotEmpty()) {

            val file = File(cacheDir)

            if (!file.exists()) {
                file.mkdir()
            }

            // For example, callId 57 maps to norvivex_history_57 inside cacheDir.
            val fileName = file.absolutePath + File.separator + CACHE_FILE_PREFIX + callId
            val fileToRead = File(fileName)
            val sz = fileToRead.length()
            // A missing file has length 0, so an absent cache file normally ends here as "Empty
            // file" rather than reaching FileNotFoundException.
            if (sz.toInt() < 1) {
                return Observable.just(ResultState.Error(Exception("Error loading cache. Empty file"), ByteArray(0)))
            }
            val cachedBytes = ByteArray(sz.toInt())
            var reader: BufferedInputStream? = null
            var rs: FileInputStream? = null
            try {
                rs = FileInputStream(fileToRead)
                reader = BufferedInputStream(rs)
                reader.read(cachedBytes, 0, cachedBytes.size)
                reader.close()
                return Observable.just(ResultState.Success(cachedBytes))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return Observable.just(ResultState.Error(Exception("Error loading cache. File not found: + ${e.message}"), ByteArray(0)))
            } catch (e: IOException) {
                e.printStackTrace()
                return Observable.just(ResultState.Error(Exception("Error loading cache. IO exception: + ${e.message}"), ByteArray(0)))
            } finally {
                // The finally block closes both streams on every path, including after the
                // explicit close on success.
                rs?.close()
                reader?.close()
            }
        } else {
            return Observable.just(
                    ResultState.Error(
                            Exception("Error loading cache. Invalid callId or cacheDir wasn't set"),
                            ByteArray(0)
                    )
            )
        }
    }

    /**
     * isNewApi selects "2" as the first download argument, otherwise an empty string. A saveCache
     * Error always carries the downloaded bytes as lastData. Each such Error is therefore reported
     * through CrashSilentHandler and turned into Success, so a cache write failure does not block
     * playback. An empty download also becomes Success with zero bytes.
     */
    private fun downloadAndCache(serverId: Int?, callId: Int, isNewApi: Boolean): Observable<ResultState<ByteArray>> {
        return if (serverId == null) {
            Observable.just(
                    ResultState.Error(
                            Exception("Error downloading file. serverId == null"),
                            ByteArray(0)
                    )
            )
        } else
            recorderApi?.download(if (isNewApi) "2" else "", serverId, callId, currentUserId)
                    ?.flatMap { responseBody -> saveCache(callId = callId, bytes = responseBody.bytes()) }
                    ?.map { result ->
                        val data = (result as? ResultState.Error)?.lastData
                        if (result is ResultState.Error && data != null) {
                            CrashSilentHandler(result.throwable)
                            ResultState.Success(data)
                        } else
                            result
                    }

            ?: Observable.error(Exception("Unable to downloadAndCache. RecorderApi == null"))
    }

    /**
     * An existing file of the same length is treated as already cached and is not rewritten. A
     * different length is deleted and replaced; for example, a 4096-byte file is kept for a
     * 4096-byte download but replaced for a 5000-byte one. Each Error returned here carries the
     * bytes.
     */
    private fun saveCache(callId: Int, bytes: ByteArray): Observable<ResultState<ByteArray>> {

        if (callId != -1 && bytes.isNotEmpty() && cacheDir.isNotEmpty()) {
            val file = File(cacheDir)
            if (!file.exists()) {
                file.mkdir()
            }

            var writer: BufferedOutputStream? = null
            var out: FileOutputStream? = null

            try {
                val fileName = file.absolutePath + File.separator + CACHE_FILE_PREFIX + callId
                val fileToWrite = File(fileName)
                // A file that does not exist reports length 0, which the exists() check below
                // handles before any size comparison.
                val sz = fileToWrite.length().toInt()

                if (fileToWrite.exists()) {
                    if (bytes.size == sz)
                        return Observable.just(ResultState.Success(bytes))
                    fileToWrite.delete()
                }

                out = FileOutputStream(fileToWrite)
                writer = BufferedOutputStream(out)
                writer.write(bytes)
                writer.close()
                return Observable.just(ResultState.Success(bytes))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return Observable.just(ResultState.Error(Exception("Error saving cache. File not found: ${e.message}"), bytes))
            } catch (e: IOException) {
                e.printStackTrace()
                return Observable.just(ResultState.Error(Exception("Error saving cache. IO exception: ${e.message}"), bytes))
            } finally {
                out?.close()
                writer?.close()
            }
        } else {
            return Observable.just(
                    ResultState.Error(
                            Exception("Error saving cache. Invalid callId or empty file or cacheDir wasn't set"),
                            bytes
                    )
            )
        }
    }
}
