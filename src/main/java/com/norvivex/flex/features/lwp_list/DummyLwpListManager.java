package com.norvivex.flex.features.lwp_list;

import com.norvivex.flex.service.model.TextAudioMessage;

import java.util.Collections;
import java.util.List;

/**
 * Returned while no real manager exists. It lists nothing and ignores messageShown.
 */
public class DummyLwpListManager implements LwpListManager {

    @Override
    public List<TextAudioMessage> getMessages() {
        return Collections.emptyList();
    }

    @Override
    public void messageShown(int msgId) {
    }
}
