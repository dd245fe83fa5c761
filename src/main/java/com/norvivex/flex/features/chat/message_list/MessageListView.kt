/*
 * Screen callbacks the presenter uses to refresh menus when messages change.
 */
package com.norvivex.flex.features.chat.message_list

import com.norvivex.flex.service.model.TextAudioMessage

interface MessageListView {
    fun invalidateOptionsMenu()
    fun updateMessageActionMenuOnAttachmentDownloaded(message: TextAudioMessage)
}
