/*
 * An empty class with no members, used as the item type of IEventRepository.callRequestEvents.
 */
package com.norvivex.connectiongateway.retrofit.callreq

class CallRequestSSE
