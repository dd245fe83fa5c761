/*
 * Implements MessageManager without any data. Each query returns an empty fixed-size list, a zero
 * count or a null chat, isStatusMessageListEmpty reports true to match the empty getStatuses
 * result, and every send, upload, mark and shown call returns without doing anything. Callers get
 * a manager they can query, and nothing they send is kept.
 */
package com.norvivex.flex.features.chat;

import android.net.Uri;

import com.norvivex.flex.service.model.StatusMessage;
import com.norvivex.flex.service.model.TextAudioMessage;

import java.util.Arrays;
import java.util.List;

public class DummyMessageManager implements MessageManager {

    @Override
    public List<Chat> getChats() {
        // Arrays.asList() with no arguments gives an empty fixed-size list, so a caller that tries
        // to add to it gets an UnsupportedOperationException.
        return Arrays.asList();
    }

    @Override
    public Chat getChat(int position) {
        // Null for every position, so callers must handle a missing chat.
        return null;
    }

    @Override
    public int getUserGlobalNewCount() {
        return 0;
    }

    @Override
    public int getUserNewCount(int userId) {
        return 0;
    }

    @Override
    public int getChannelGlobalNewCount() {
        return 0;
    }

    @Override
    public int getChannelNewCount(int channelId) {
        return 0;
    }

    @Override
    public void sendUserMessage(String text, int toUserId) {

    }

    @Override
    public void sendChannelMessage(String text, int channelId) {

    }

    @Override
    public void uploadFileToUser(Uri uri, int userId, String... args) {

    }

    @Override
    public void uploadFileToChannel(Uri uri, int channelId, String... args) {

    }

    @Override
    public void markAllRead(int id) {

    }

    @Override
    public List<TextAudioMessage> getUserMessageList(int userId) {
        return Arrays.asList();
    }

    @Override
    public List<TextAudioMessage> getChannelMessageList(int channelId) {
        return Arrays.asList();
    }

    @Override
    public void messageShown(int msgId) {

    }

    @Override
    public List<StatusMessage> getStatuses() {
        return Arrays.asList();
    }

    @Override
    public boolean isStatusMessageListEmpty() {
        return true;
    }
}
