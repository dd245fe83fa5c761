/*
 * Stored record tying a channel to a user on a server, with static helpers that build WHERE-style
 * selection strings for a single record or for all of a user's records on a server.
 */
package com.norvivex.flex.service.managers.store.beans;

import java.util.Locale;

public class ListenChannel {

    public ListenChannel() {
    }

    public int getChannelId(){
        return  channelId;
    }

    public ListenChannel(int channelId, int userId, int serverId) {
        this.channelId = channelId;
        this.userId = userId;
        this.serverId = serverId;
    }

    public static String getSelectionString(int channelId, int userId, int serverId) {
        // Locale.ENGLISH keeps the digits ASCII; e.g. (5, 2, 1) gives "channelId = 5 and userId =
        // 2 and serverId = 1".
        return String.format(Locale.ENGLISH,"channelId = %d and userId = %d and serverId = %d",channelId,userId,serverId);
    }

    public static String getSelectionString(int userId, int serverId) {
        return String.format(Locale.ENGLISH,"userId = %d and serverId = %d",userId,serverId);
    }

    /**
     * Boxed Long, so it can hold null.
     */
    public Long _id;

    public int channelId;
    public int userId;
    public int serverId;
}
