/*
 * Supplies the lone-worker message list and accepts notices that a message was shown.
 */
package com.norvivex.flex.features.lwp_list;

import com.norvivex.flex.service.model.TextAudioMessage;

import java.util.List;

public interface LwpListManager {

    List<TextAudioMessage> getMessages();

    void messageShown(int id);

}
