@file:JvmName("RemotePictureManagerKt")

package com.norvivex.flex.features.remote_picture

import com.norvivex.flex.service.model.User

val User.canUseRemote: Boolean
    get() = !getBooleanConfig("forbidden_remote_control") || this.channel?.isEmergency ?: false

/**
 * Same condition as canRemotePhoto: remote use allowed and "picture_provider" set.
 */
val User.canBeListened: Boolean
    get() = this.canUseRemote && getBooleanConfig("picture_provider")
