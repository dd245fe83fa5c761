/*
 * Contract for chat data. It covers the chat list and lookup by position, unread counts per user,
 * per channel and in total, sending text and uploading files to a user or a channel, marking chats
 * read, reporting shown messages, and status messages. ChatListPresenter reads getChats from it to
 * rebuild its list.
 */
package com.norvivex.flex.features.chat;

import android.net.Uri;

import com.norvivex.flex.service.model.StatusMessage;
import com.norvivex.flex.service.model.TextAudioMessage;

import java.util.List;

public interface MessageManager {

    List<Chat> getChats();

    Chat getChat(int position);

    /**
     * Total across all users, while getUserNewCount takes a single user id; the channel pair below
     * follows the same split.
     */
    int getUserGlobalNewCount();

    int getUserNewCount(int userId);

    int getChannelGlobalNewCount();

    int getChannelNewCount(int channelId);

    // Sends message to specific user
    void sendUserMessage(String message, int toUserId);

    // Sends message to channel
    void sendChannelMessage(String message, int channelId);

    /**
     * The trailing strings are passed on with the upload as extra arguments.
     */
    void uploadFileToUser(Uri uri, int userId, String... args);

    void uploadFileToChannel(Uri uri, int channelId, String... args);

    void markAllRead(int id);

    List<TextAudioMessage> getUserMessageList(int userId);

    List<TextAudioMessage> getChannelMessageList(int channelId);

    void messageShown(int msgId);

    List<StatusMessage> getStatuses();

    boolean isStatusMessageListEmpty();

}
