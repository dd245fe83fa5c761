/*
 * Keeps sent and received byte counters per source id, in memory and in KeyStorage. start() loads
 * the stored counters and then saves them every 5 seconds on the io scheduler. stop() ends the
 * timer and saves once more. record() adds to a source's Holder and emits on updaterSubject so
 * observers can refresh. The getters read the counters, where SOURCE_SERVICE stands for the sum of
 * all sources above zero. Counters are stored under "up_<source>" and "down_<source>" keys.
 */
package com.norvivex.flex.utils

import android.content.Context
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class TrafficRecorder(override val context: Context, private val storage: KeyStorage) : ITrafficRecorder {
    private val TAG = TrafficRecorder::class.java.simpleName
    /**
     * Source id to counters. It is read by the periodic save on an io thread while record() writes
     * to it.
     */
    private var traffic = ConcurrentHashMap<Int, Holder>()
    /**
     * This is non-null while the periodic save runs. start() checks it to avoid a second timer,
     * and stop() clears it.
     */
    private var trafficSaverDisposable: Disposable? = null
    private var trafficUpdaterSubject: BehaviorSubject<Any> = BehaviorSubject.create<Any>()

    /**
     * A BehaviorSubject replays the latest "update" to each new subscriber, so a late observer
     * still learns that traffic was recorded.
     */
    val updaterSubject: BehaviorSubject<*>
        get() {
            return trafficUpdaterSubject
        }

    fun start() {
        load()
        // An initial delay of 0 saves at once, then every 5000 ms.
        if (trafficSaverDisposable == null) trafficSaverDisposable = Observable.interval(0, 5000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).subscribe { save() }
    }

    /**
     * Synchronized, so the check for a Holder and the insert of a new one cannot interleave
     * between threads. A source seen for the first time starts from Holder(0, 0).
     */
    @Synchronized
    override fun record(source: Int, length: Long, received: Boolean, type: String) {
        if (traffic.containsKey(source)) {
            traffic[source]?.add(length, received)
        } else {
            val holder = Holder(0, 0)
            holder.add(length, received)
            traffic[source] = holder
        }
        trafficUpdaterSubject.onNext("update")
    }

    fun getSentBy(source: Int): Long {
        // SOURCE_SERVICE reads the sum over all keys above 0. Other ids read their own Holder, or
        // 0 if never seen.
        return if (source == SOURCE_SERVICE) {
            reduceTraffic().sent
        } else traffic[source]?.sent ?: 0
    }

    fun getReceivedBy(source: Int): Long {
        return if (source == SOURCE_SERVICE) {
            reduceTraffic().received
        } else traffic[source]?.received ?: 0
    }

    /**
     * Example: flex sent 100 and received 200, source 2 sent 10 and received 20, source 8 sent 5
     * and received 5. Service sums to 15 sent and 25 received, so the total is 340.
     */
    fun getTotalUsed(): Long {
        var total: Long = 0
        total += getSentBy(SOURCE_FLEX)
        total += getReceivedBy(SOURCE_FLEX)
        total += getSentBy(SOURCE_SERVICE)
        total += getReceivedBy(SOURCE_SERVICE)
        return total
    }

    fun reset() {
    }

    /**
     * Replaces each listed source's Holder with its stored values, or 0 when a key is absent.
     * SOURCE_SERVICE is derived, so it is not loaded.
     */
    fun load() {
        loadSource(SOURCE_FLEX)
        loadSource(SOURCE_SERVICE_AUTH)
        loadSource(SOURCE_SERVICE_EMC)
        loadSource(SOURCE_SERVICE_EMERGENCY)
        loadSource(SOURCE_SERVICE_GUARD)
        loadSource(SOURCE_SERVICE_INDOOR)
        loadSource(SOURCE_SERVICE_LWP)
        loadSource(SOURCE_SERVICE_MAP)
        loadSource(SOURCE_SERVICE_SSE)
        loadSource(SOURCE_SERVICE_SSE_PONG)
        loadSource(SOURCE_SERVICE_SSE_FILTERS)
        loadSource(SOURCE_SERVICE_WP)
        loadSource(SOURCE_SERVICE_YA)
        loadSource(SOURCE_SERVICE_RECORDER)
        loadSource(SOURCE_SERVICE_UAJ)
        loadSource(SOURCE_SERVICE_UPDATES)
        loadSource(SOURCE_SERVICE_CALL_REQ)
        loadSource(SOURCE_SERVICE_CONNECTION)
        loadSource(SOURCE_SERVICE_CONNECTION_PING)
    }

    /**
     * Writes the same source list that load() reads.
     */
    fun save() {
        saveSource(SOURCE_FLEX)
        saveSource(SOURCE_SERVICE_AUTH)
        saveSource(SOURCE_SERVICE_EMC)
        saveSource(SOURCE_SERVICE_EMERGENCY)
        saveSource(SOURCE_SERVICE_GUARD)
        saveSource(SOURCE_SERVICE_INDOOR)
        saveSource(SOURCE_SERVICE_LWP)
        saveSource(SOURCE_SERVICE_MAP)
        saveSource(SOURCE_SERVICE_SSE)
        saveSource(SOURCE_SERVICE_SSE_PONG)
        saveSource(SOURCE_SERVICE_SSE_FILTERS)
        saveSource(SOURCE_SERVICE_WP)
        saveSource(SOURCE_SERVICE_YA)
        saveSource(SOURCE_SERVICE_RECORDER)
        saveSource(SOURCE_SERVICE_UAJ)
        saveSource(SOURCE_SERVICE_UPDATES)
        saveSource(SOURCE_SERVICE_CALL_REQ)
        saveSource(SOURCE_SERVICE_CONNECTION)
        saveSource(SOURCE_SERVICE_CONNECTION_PING)
    }

    /**
     * Saving after the dispose keeps the counts gathered since the last tick. start() may be
     * called again afterwards.
     */
    fun stop() {
        trafficSaverDisposable?.dispose()
        trafficSaverDisposable = null
        save()
    }

    /**
     * Divides by 1024 while the value is above 1000, at most three times. Example: 1,500,000
     * becomes 1464.8, then 1.43, giving "1.4 MB". String.format uses the default locale for the
     * decimal mark.
     */
    fun lengthToString(len: Long): String {
        var ul = len.toDouble()
        var n = 0
        while (ul > 1000 && n < 3) {
            ul /= 1024.0
            n++
        }
        var unit = "B"
        when (n) {
            1 -> {
                unit = "kB"
            }
            2 -> {
                unit = "MB"
            }
            3 -> {
                unit = "GB"
            }
        }
        return String.format("%.1f %s", ul, unit)
    }

    private fun loadSource(source: Int) {
        val sentLength = storage.getLong("up_$source", 0)
        val receivedLength = storage.getLong("down_$source", 0)
        traffic[source] = Holder(sentLength, receivedLength)
    }

    private fun saveSource(source: Int) {
        val holder = traffic[source]
        if (holder != null) {
            // Only counters above zero are written, so a zero counter leaves any earlier stored
            // value in place.
            if (holder.sent > 0) storage.saveLong("up_$source", holder.sent)
            if (holder.received > 0) storage.saveLong("down_$source", holder.received)
        }
    }

    /**
     * Sums every key above 0 into a fresh Holder, so SOURCE_FLEX (0) is excluded and the stored
     * holders stay unchanged.
     */
    private fun reduceTraffic(): Holder {
        return traffic.filterKeys { key ->
            return@filterKeys key > 0
        }.values.fold(initial = Holder(0, 0)) { sum, h ->
            Holder(sum.sent + h.sent, sum.received + h.received)
        }
    }

    /**
     * Mutable counters for one source. add() puts the length into received or sent, depending on
     * the flag.
     */
    inner class Holder constructor(var sent: Long, var received: Long) {
        fun add(length: Long, isReceived: Boolean) {
            if (isReceived) received += length
            else sent += length
        }
    }

    companion object {
        const val SOURCE_FLEX = 0
        const val SOURCE_SERVICE = 1
        const val SOURCE_SERVICE_AUTH = 2
        const val SOURCE_SERVICE_EMC = 3
        const val SOURCE_SERVICE_EMERGENCY = 4
        const val SOURCE_SERVICE_GUARD = 5
        const val SOURCE_SERVICE_INDOOR = 6
        const val SOURCE_SERVICE_LWP = 7
        const val SOURCE_SERVICE_MAP = 8
        const val SOURCE_SERVICE_SSE = 9
        const val SOURCE_SERVICE_WP = 10
        const val SOURCE_SERVICE_YA = 11
        const val SOURCE_SERVICE_RECORDER = 12
        const val SOURCE_SERVICE_UAJ = 13
        const val SOURCE_SERVICE_UPDATES = 14
        const val SOURCE_SERVICE_CALL_REQ = 15
        const val SOURCE_SERVICE_CONNECTION = 16
        const val SOURCE_SERVICE_CONNECTION_PING = 17
        const val SOURCE_SERVICE_SSE_PONG = 18
        const val SOURCE_SERVICE_SSE_FILTERS = 19
    }
}
