/*
 * Adds and drops event types under a caller-supplied tag, so each caller can later remove only its
 * own entries.
 */
package com.norvivex.connectiongateway.retrofit.sse.controller

import com.norvivex.connectiongateway.retrofit.sse.Event

interface ISseEvents {

    fun add(tag: Any, element: Event)

    fun addAll(tag: Any, elements: Collection<Event>)

    fun remove(tag: Any, element: Event)

    fun removeAll(tag: Any)
}
