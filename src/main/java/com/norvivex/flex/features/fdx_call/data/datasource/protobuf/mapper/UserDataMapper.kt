/*
 * Builds the UserState sent by the repository, carrying the user's session and id plus the target
 * channel id.
 */
package com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper

import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.service.model.User

class UserDataMapper {

    fun transform(user: User, channelId: Int): NorvivexProto.UserState.Builder {
        return NorvivexProto.UserState.newBuilder().also {
            it.session = user.session
            it.userId = user.id
            it.channelId = channelId
        }
    }
}
