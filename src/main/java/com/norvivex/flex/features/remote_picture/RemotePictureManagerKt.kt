/*
 * Declares canBeListened, computed the same way as canRemotePhoto.
 */
@file:JvmName("RemotePictureManagerKt")

package com.norvivex.flex.features.remote_picture

import com.norvivex.flex.service.model.User

val User.canBeListened: Boolean
    get() = this.canUseRemote && getBooleanConfig("picture_provider")
