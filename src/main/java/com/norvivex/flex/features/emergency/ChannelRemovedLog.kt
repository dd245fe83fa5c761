/*
 * Lazily builds a log message naming the removed channel, formatted only when invoked.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.service.model.Channel

class ChannelRemovedLog(
        private val channel: Channel
) : Function0<String> {

    override fun invoke() = "onChannelRemove channel=$channel"
}
