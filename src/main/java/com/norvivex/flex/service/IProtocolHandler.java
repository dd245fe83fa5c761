/*
 * Contract for a handler that reports which message types it accepts and receives matching
 * protobuf messages.
 */
package com.norvivex.flex.service;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.service.NorvivexProtocol.MessageType;

import java.util.Set;

public interface IProtocolHandler {

    Set<MessageType> getHandledMessageTypes();

    void handleMessage(MessageType type, MessageLite msg);
}
