/*
 * Keeps a snapshot of channels and users keyed by id, so callers can ask whether a change differs
 * from what was last recorded. init must run first; until then both shuldUpdate methods return
 * false. Each shuldUpdate either removes an entry, reporting whether it existed, or builds a fresh
 * record. That record is stored only when its update check against the old one returns true.
 */
package com.norvivex.flex.service.api;

import android.util.SparseArray;

import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

public class UserChannelFilter {

    public SparseArray<ApiChannel> mChannels;
    public SparseArray<ApiUser> mUsers;

    public void init() {
        mChannels = new SparseArray<>();
        mUsers = new SparseArray<>();
        for (Channel c: ServiceManagers.get(ChannelManager.class).getChannels()) {
            mChannels.put(c.getId(), apiChannel(c));
        }
        for (User u: ServiceManagers.get(UserManager.class).getUsers()) {
            mUsers.put(u.getId(), apiUser(u));
        }
    }

    private ApiChannel apiChannel(Channel c) {
        return new ApiChannel(c.getName(), c.getId());
    }

    /**
     * Records a user's channel id, or -1 when the user has no channel.
     */
    private ApiUser apiUser(User u) {
        return new ApiUser(u.getRealName(), u.getName(), u.getChannel() != null ? u.getChannel().getId() : -1, u.getId(), u.isOnline());
    }

    /**
     * On remove, returns true only if the id was recorded. Otherwise oldUser is null for an id not
     * seen before, and that null is passed to update, so ApiUser.update decides whether a new user
     * counts as a change.
     */
    public boolean shuldUpdate(final User user, final boolean remove) {
        if (mUsers == null) return false;
        final ApiUser oldUser = mUsers.get(user.getId());
        if (remove) {
            if (oldUser != null) {
                mUsers.remove(user.getId());
                return true;
            }
            return false;
        } else {
            ApiUser newUser = apiUser(user);
            if (newUser.update(oldUser)) {
                mUsers.put(user.getId(), newUser);
                return true;
            }
            return false;
        }
    }

    /**
     * Same logic as the user overload, keyed by channel id.
     */
    public boolean shuldUpdate(final Channel channel, final boolean remove) {
        if (mChannels == null) return false;
        final ApiChannel oldChannel = mChannels.get(channel.getId());
        if (remove) {
            if (oldChannel != null) {
                mChannels.remove(channel.getId());
                return true;
            }
            return false;
        } else {
            ApiChannel newChannel = apiChannel(channel);
            if (newChannel.update(oldChannel)) {
                mChannels.put(channel.getId(), newChannel);
                return true;
            }
            return false;
        }
    }
}
