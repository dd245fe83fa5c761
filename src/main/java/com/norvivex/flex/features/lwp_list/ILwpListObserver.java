/*
 * Callbacks through which the message list manager reports single-message updates, additions and
 * removals, and whole-list changes, to whatever screen is showing the list.
 */
package com.norvivex.flex.features.lwp_list;

import com.norvivex.flex.service.model.TextAudioMessage;

public interface ILwpListObserver {

    void onMessageUpdate(TextAudioMessage msg);

    void onMessageAdd(TextAudioMessage msg);

    void onMessageRemove(TextAudioMessage msg);

    void onListChange();

}
