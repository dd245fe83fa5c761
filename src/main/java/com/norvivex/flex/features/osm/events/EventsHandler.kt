/*
 * Implements IProtocolHandler for map events and reports PttUpdate as the single message type it
 * handles through getHandledMessageTypes.
 */
package com.norvivex.flex.features.osm.events

import com.google.protobuf.MessageLite
import com.norvivex.flex.features.osm.MapPresenter
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.NorvivexProtocol

class EventsHandler(mapPresenter: MapPresenter) : IProtocolHandler {
    override fun handleMessage(type: NorvivexProtocol.MessageType?, msg: MessageLite?) {}

    override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> = setOf(NorvivexProtocol.MessageType.PttUpdate)
}
