/*
 * Extension properties that decide, from a user's boolean config, whether remote control and
 * remote photos are allowed.
 */
@file:JvmName("RemotePictureFeatureKt")

package com.norvivex.flex.features.remote_picture

import com.norvivex.flex.service.model.User

/**
 * Elvis binds tighter than ||, so an emergency channel overrides the ban. A null channel counts as
 * non-emergency.
 */
val User.canUseRemote: Boolean
    get() = !getBooleanConfig("forbidden_remote_control") || this.channel?.isEmergency ?: false

val User.canRemotePhoto : Boolean
    get() = this.canUseRemote && getBooleanConfig("picture_provider")
