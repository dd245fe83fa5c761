/*
 * Combines IProtocolHandler with three observable streams, one each for dynamic calls,
 * notifications and user states, that callers subscribe to.
 */
package com.norvivex.flex.features.fdx_call.data

import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.features.fdx_call.data.model.NotificationEntity
import com.norvivex.flex.features.fdx_call.data.model.UserState
import com.norvivex.flex.service.IProtocolHandler

import io.reactivex.Observable

interface CallDataRepository : IProtocolHandler {

    val channelObservable: Observable<DynamicCall>
    val notificationObservable: Observable<NotificationEntity>
    val userStateObservable: Observable<UserState>
}
