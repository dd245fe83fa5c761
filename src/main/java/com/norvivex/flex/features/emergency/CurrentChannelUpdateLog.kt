/*
 * Lazily builds a current-channel update log line naming the user and both channels. It also
 * includes the feature's emergencyStarted value.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User

class CurrentChannelUpdateLog(
        private val observer: EmergencyCallFeature.ChannelObserver,
        private val user: User,
        private val userChannel: Channel,
        private val currentChannel: Channel
) : Function0<String> {

    /**
     * emergencyStarted is read when the message is formatted, not when this object is created.
     */
    override fun invoke() = "onCurrentChannelUpdate " +
            "emergencyStarted=${observer.feature.emergencyStarted.value} " +
            "user=$user " +
            "userChannel=$userChannel " +
            "currentChannel=$currentChannel"
}
