/*
 * Declares a source's events filter, which may be null.
 */
package com.norvivex.flex.features

import com.norvivex.connectiongateway.retrofit.sse.Event

interface IEventsSource {
    fun getEventsFilter(): Collection<Event>?
}
