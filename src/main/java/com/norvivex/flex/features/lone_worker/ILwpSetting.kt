/*
 * Declares the states a lone-worker setting can show.
 */
package com.norvivex.flex.features.lone_worker

interface ILwpSetting {

    enum class StateValue {
        ENABLED,
        DISABLED,
        NOT_ACTIVE,
        NOTHING,
        ACTIVE,
        INACTIVE
    }
}
