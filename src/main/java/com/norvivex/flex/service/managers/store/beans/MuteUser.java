/*
 * Stored record linking a userId to an ownerId on a server, with static selection-string helpers
 * for one pair or for all of an owner's records on a server.
 */
package com.norvivex.flex.service.managers.store.beans;

import java.util.Locale;

public class MuteUser {

    public MuteUser() {
    }

    public int getUserId(){
        return  userId;
    }

    public MuteUser(int userId, int ownerId,  int serverId) {
        this.userId = userId;
        this.ownerId = ownerId;
        this.serverId = serverId;
    }

    public static String getSelectionString(int userId, int ownerId, int serverId) {
        // E.g. (9, 2, 1) yields "userId = 9 and ownerId = 2 and serverId = 1".
        return String.format(Locale.ENGLISH,"userId = %d and ownerId = %d and serverId = %d", userId, ownerId, serverId);
    }

    public static String getSelectionString(int ownerId, int serverId) {
        // Matches on owner and server only, so it selects every record that owner holds on that
        // server.
        return String.format(Locale.ENGLISH,"ownerId = %d and serverId = %d", ownerId, serverId);
    }

    public Long _id;

    public int userId;
    public int ownerId;
    public int serverId;
}
