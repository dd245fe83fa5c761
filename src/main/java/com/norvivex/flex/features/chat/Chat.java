package com.norvivex.flex.features.chat;

import android.content.res.Resources;

import com.norvivex.flex.R;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.TextAudioMessage;
import com.norvivex.flex.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The messages of one user chat (even id, userId * 2) or channel chat (odd id, channelId * 2 + 1),
 * newest message first, holding at most maxListLen of them. Chats sort by their newest message,
 * most recent first.
 */
public class Chat extends ArrayList<TextAudioMessage> implements Comparable<Chat> {

    public final int chatId;
    public final int maxListLen;
    /** Unread received messages, counted as they arrive and lowered by messageShown. */
    public int newCount;
    public boolean requested;

    public Chat(int chatId, int maxListLen) {
        super();
        this.chatId = chatId;
        this.maxListLen = maxListLen;
    }

    public int getChatId() {
        return chatId;
    }

    public boolean isChannel() {
        return chatId % 2 == 1;
    }

    public int getNew() {
        return newCount;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    public void messageShown() {
        if (newCount > 0) newCount--;
    }

    /**
     * Adds a message, or replaces the copy with the same id. Past maxListLen the oldest message
     * (lowest id) is dropped and returned; otherwise null.
     */
    public TextAudioMessage addToList(TextAudioMessage msg) {
        int index = indexOf(msg);
        if (index >= 0) {
            set(index, msg);
            return null;
        }
        add(msg);
        if (isUnread(msg)) newCount++;
        Collections.sort(this);
        if (size() <= maxListLen) return null;
        TextAudioMessage dropped = remove(size() - 1);
        if (isUnread(dropped)) messageShown();
        return dropped;
    }

    private static boolean isUnread(TextAudioMessage msg) {
        return msg.getDirection() == TextAudioMessage.DIRECTION_RECEIVED && !msg.isSent();
    }

    /** The newest message, or null for an empty chat. */
    public TextAudioMessage getLast() {
        TextAudioMessage last = null;
        for (TextAudioMessage m : this) {
            if (last == null || m.getMsgId() > last.getMsgId()) last = m;
        }
        return last;
    }

    public Date getTime() {
        TextAudioMessage last = getLast();
        return new Date(last == null ? 0 : last.getTimestamp());
    }

    /** The user's or the channel's name; null when the manager does not know it. */
    public String getName(UserManager userManager, ChannelManager channelManager) {
        if (isChannel()) {
            Channel channel = channelManager == null ? null : channelManager.getChannel(chatId / 2);
            return channel == null ? null : channel.getName();
        }
        User user = userManager == null ? null : userManager.getUser(chatId / 2);
        return user == null ? null : user.getName();
    }

    public String getMessage(Resources res) {
        return getMessage(res, false);
    }

    /**
     * The newest message as one line: its text, or a label for voice messages and files; with
     * withSender, the sender's name goes first.
     */
    public String getMessage(Resources res, boolean withSender) {
        TextAudioMessage last = getLast();
        if (last == null) return "";
        String text;
        if (last.getType() == TextAudioMessage.TextAudioMessageType.VoiceMessage) {
            text = res.getString(R.string.chat_voice_message);
        } else if (last.getType() == TextAudioMessage.TextAudioMessageType.FileTransfer) {
            text = res.getString(R.string.chat_file_message, last.getFileName());
        } else {
            text = last.getText();
        }
        User sender = last.getSender();
        return withSender && sender != null ? sender.getName() + ": " + text : text;
    }

    @Override
    public int compareTo(Chat o) {
        return Long.compare(o.getTime().getTime(), getTime().getTime());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chat && ((Chat) o).chatId == chatId;
    }

    @Override
    public int hashCode() {
        return chatId;
    }
}
