/*
 * Callbacks fired per added, updated or removed message, or when the whole list changes.
 */
package com.norvivex.flex.features.chat;

import com.norvivex.flex.service.model.TextAudioMessage;

public interface IMessagesObserver {

    void onMessageAdd(TextAudioMessage msg);

    void onMessageUpdate(TextAudioMessage msg);

    void onMessageRemove(TextAudioMessage msg);

    void onListChange();

}
