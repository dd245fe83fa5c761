package com.norvivex.flex.features.remote_audio

import com.norvivex.flex.service.model.User

/**
 * An emergency channel allows remote use even when it is forbidden in config.
 */
val User.canUseRemote
    get() = !getBooleanConfig("forbidden_remote_control") || channel?.isEmergency == true

/**
 * Ambience listening also requires that remote use is allowed.
 */
val User.canBeListened
    get() = canUseRemote && getBooleanConfig("ambience_listening")
