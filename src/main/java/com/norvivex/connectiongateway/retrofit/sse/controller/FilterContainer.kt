/*
 * Keeps event types per caller tag and merges them into one set in data. Every add or remove
 * clears sended, which tells the controller to send the filter again.
 */
package com.norvivex.connectiongateway.retrofit.sse.controller

import com.norvivex.connectiongateway.retrofit.sse.Event
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FilterContainer : ISseEvents {

    @Volatile
    var sended = false

    /**
     * A tag's list may hold the same event more than once; the duplicates collapse when data
     * builds its set.
     */
    private val map = ConcurrentHashMap<Any, MutableCollection<Event>>()

    override fun add(tag: Any, element: Event) {
        addAll(tag, listOf(element))
    }

    override fun addAll(tag: Any, elements: Collection<Event>) {
        val set = map[tag] ?: CopyOnWriteArrayList()
        set.addAll(elements)
        map[tag] = set
        sended = false
    }

    override fun remove(tag: Any, element: Event) {
        map[tag]?.remove(element)
        sended = false
    }

    override fun removeAll(tag: Any) {
        map.remove(tag)
        sended = false
    }

    /**
     * Builds the union across all tags as a new set on each read. For example, tag A with {PING,
     * CONNECT} and tag B with {PING} give {PING, CONNECT}.
     */
    val data: Set<Event>
        get() = map.values.fold(HashSet()) { accumulator: MutableSet<Event>, set ->
            accumulator.addAll(set)
            accumulator
        }
}
