/*
 * Keeps the sets of user and channel IDs the current user has muted on one server. It persists
 * them in the store and exchanges them with the server as UserState messages. start sends every
 * stored mute in one message and registers observers that copy the mute flag onto users and
 * channels as they are added. stop may clear all mutes, and it unregisters the observers. The
 * local sets change only through onMutedUser and onMutedChannel, which are called from
 * handleMessage, setUserMute, the channel-removal observer and stop.
 */
package com.norvivex.flex.features.mute;

import android.database.Cursor;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.chanel.IChannelObserver;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.managers.store.StoreManager;
import com.norvivex.flex.service.managers.store.beans.MuteChannel;
import com.norvivex.flex.service.managers.store.beans.MuteUser;
import com.norvivex.flex.service.managers.user.IUserObserver;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.qbusict.cupboard.CupboardFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Construction reads the current user's ID, so a current user must exist at that point.
 */
public class MuteManagerImpl implements IProtocolHandler {
    @NotNull
    public final UserManager mUserManager = ServiceManagers.get(UserManager.class);
    /**
     * Captured at construction and used only to filter incoming UserState messages. userId holds
     * the same lookup made again in start.
     */
    public final int mCurrentUserId = mUserManager.getCurrentUser().getId();
    @NotNull
    public final ChannelManager mChannelManager = ServiceManagers.get(ChannelManager.class);
    @NotNull
    public final ConnectionManager mConnectionManager =
            ServiceManagers.get(ConnectionManager.class);
    /**
     * Assigned in start. While it is null or has no store, onMutedUser and onMutedChannel record
     * and persist nothing.
     */
    @Nullable
    public StoreManager storeManager;
    @Nullable
    public IUserObserver mUserObserver;
    @Nullable
    public IChannelObserver mChannelObserver;
    /**
     * Current user and server IDs taken in start. Together they key the stored MuteChannel and
     * MuteUser rows.
     */
    public int userId;
    public int serverId;
    /**
     * The numbers are only initial capacities, not limits.
     */
    @NotNull
    public final HashSet<Integer> mMutedUsers = new HashSet<Integer>(1000);
    @NotNull
    public final HashSet<Integer> mMutedChannels = new HashSet<Integer>(20);

    public MuteManagerImpl() {
    }

    public void start() {
        storeManager = ServiceManagers.get(StoreManager.class);

        userId = ServiceManagers.get(UserManager.class).getCurrentUser().getId();
        serverId = ServiceManagers.get(ServerConfigManager.class).getServerId();

        // Sent before the observers are registered. The stored mutes go only to the server here,
        // and the local sets stay empty until handleMessage or setUserMute fills them.
        sendMuteRequest();

        mUserObserver = new IUserObserver() {
            @Override
            public void onUserAdd(final User user) {
                // Copies the local state onto a newly added user and reports it only when the flag
                // differs. For example, a user whose ID is in mMutedUsers but arrives unmuted is
                // set muted and reported.
                final boolean muted = mMutedUsers.contains(user.getId());
                if (muted == user.isMuted()) {
                    return;
                }

                user.setMuted(muted);
                mUserManager.reportUserStatusUpdate(user.getId());
            }

            @Override
            public void onUserRemove(final User user) {

            }

            @Override
            public void onUserUpdate(final User user) {

            }

            @Override
            public void onListUpdated() {

            }

            @Override
            public void onCurrentUserUpdate() {

            }
        };
        ServiceManagers.registerObserver(mUserObserver);

        mChannelObserver = new IChannelObserver() {
            @Override
            public void onChannelAdd(final Channel channel) {
                final boolean muted = mMutedChannels.contains(channel.getId());
                if (muted == channel.isMuted()) {
                    return;
                }

                channel.setMuted(muted);
                mChannelManager.reportChannelStatusUpdate(channel.getId());
            }

            @Override
            public void onChannelUpdate(final Channel channel) {

            }

            @Override
            public void onChannelRemove(final Channel channel) {
                // A removed channel is taken out of the muted set through the normal unmute path.
                onMutedChannel(channel.getId(), false);
            }

            @Override
            public void onListUpdated() {

            }

            @Override
            public void onCurrentChannelUpdate() {

            }
        };
        ServiceManagers.registerObserver(mChannelObserver);
    }

    /**
     * Builds one UserState listing every stored channel mute and user mute for this user and
     * server, and sends it even if both lists are empty. With no store it sends nothing.
     */
    private void sendMuteRequest() {
        if (storeManager == null || storeManager.getStore() == null) {
            return;
        }

        final NorvivexProto.UserState.Builder stateMessageBuilder =
                NorvivexProto.UserState.newBuilder();

        // Each cursor is closed in finally, so a failure while iterating does not leave it open.
        Cursor cursor = storeManager.getStore().query(MuteChannel.class)
                .withSelection(MuteChannel.getSelectionString(userId, serverId))
                .getCursor();
        try {
            Iterable<MuteChannel> channelIterator =
                    CupboardFactory.cupboard().withCursor(cursor).iterate(MuteChannel.class);
            for (final MuteChannel muteChannel : channelIterator) {
                stateMessageBuilder.addMuteChannels(muteChannel.getChannelId());
            }
        } finally {
            cursor.close();
        }

        cursor = storeManager.getStore().query(MuteUser.class)
                .withSelection(MuteUser.getSelectionString(userId, serverId))
                .getCursor();
        try {
            Iterable<MuteUser> muteUserIterable =
                    CupboardFactory.cupboard().withCursor(cursor).iterate(MuteUser.class);
            for (final MuteUser muteUser : muteUserIterable) {
                stateMessageBuilder.addMuteUsers(muteUser.getUserId());
            }
        } finally {
            cursor.close();
        }

        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.UserState, stateMessageBuilder);
    }

    public void stop() {
        final User current = mUserManager.getCurrentUser();
        // When the current user's allow_mute config is false, every local mute is removed, in the
        // store as well.
        if (current != null && !current.getBooleanConfig("allow_mute")) {
            // The sets are copied first because onMutedUser and onMutedChannel remove from them
            // while the loop runs.
            for (final Integer userId : new HashSet<Integer>(mMutedUsers)) {
                onMutedUser(userId, false);
            }

            for (final Integer channelId : new HashSet<Integer>(mMutedChannels)) {
                onMutedChannel(channelId, false);
            }
        }

        if (mUserObserver != null) {
            ServiceManagers.unregisterObserver(mUserObserver);
        }
        if (mChannelObserver != null) {
            ServiceManagers.unregisterObserver(mChannelObserver);
        }

        mUserObserver = null;
        mChannelObserver = null;
    }

    /**
     * Updates the local mute state of a user and persists it in the store.
     * @param userId ID of user which status is being updated
     * @param muted status of the user
     * @return false if the user already had the requested state, true otherwise
     */
    private boolean onMutedUser(final int userId, final boolean muted) {
        // With no store nothing changes, yet true is returned.
        if (storeManager == null || storeManager.getStore() == null) {
            return true;
        } else if (muted == mMutedUsers.contains(userId)) {
            return false;
        }

        // Order of updates: the set, then the known User object and its listeners, then the store
        // row keyed by target, current user and server.
        if (muted) {
            mMutedUsers.add(userId);
        } else {
            mMutedUsers.remove(userId);
        }

        // The local set and the store change even if the user is unknown here.
        final User user = mUserManager.getUser(userId);
        if (user != null) {
            user.setMuted(muted);
            mUserManager.reportUserStatusUpdate(userId);
        }

        if (muted) {
            storeManager.getStore().put(new MuteUser(userId, this.userId, serverId));
        } else {
            storeManager.getStore().delete(MuteUser.class,
                    MuteUser.getSelectionString(userId, this.userId, serverId));
        }

        return true;
    }

    /**
     * Follows the same contract as onMutedUser, returning false when the channel already has the
     * requested state.
     */
    private boolean onMutedChannel(final int channelId, final boolean muted) {
        if (storeManager == null || storeManager.getStore() == null) {
            return true;
        } else if (muted == mMutedChannels.contains(channelId)) {
            return false;
        }

        if (muted) {
            mMutedChannels.add(channelId);
        } else {
            mMutedChannels.remove(channelId);
        }

        final Channel channel = mChannelManager.getChannel(channelId);
        // For a channel the ChannelManager does not know, only the set changes. No flag is updated
        // and the store is left as it was, unlike onMutedUser.
        if (channel == null) {
            return true;
        }

        channel.setMuted(muted);
        mChannelManager.reportChannelStatusUpdate(channelId);

        if (muted) {
            storeManager.getStore().put(new MuteChannel(channelId, userId, serverId));
        } else {
            storeManager.getStore().delete(MuteChannel.class,
                    MuteChannel.getSelectionString(channelId, userId, serverId));
        }

        return true;
    }

    public boolean isUserMuted(final int userId) {
        return mMutedUsers.contains(userId);
    }

    public boolean isChannelMuted(final int channelId) {
        return mMutedChannels.contains(channelId);
    }

    /**
     * Applies the change to the set and the store first, then tells the server. For example,
     * unmuting user 5 sends -6, and unmuting user 0 sends -1, so it stays distinct from a mute of
     * 0.
     */
    public void setUserMute(final int userId, final boolean muted) {
        if (muted == isUserMuted(userId)) {
            return;
        }

        onMutedUser(userId, muted);

        final NorvivexProto.UserState.Builder stateMessageBuilder =
                NorvivexProto.UserState.newBuilder().addMuteUsers(!muted ? -userId - 1 : userId);
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.UserState,
                stateMessageBuilder);
    }

    /**
     * Only sends the request. The set, the channel flag and the store change when handleMessage
     * processes a UserState for the current user that lists this channel.
     */
    public void setChannelMute(final int channelId, final boolean muted) {
        if (muted == isChannelMuted(channelId)) {
            return;
        }

        final NorvivexProto.UserState.Builder stateMessageBuilder =
                NorvivexProto.UserState.newBuilder().addMuteChannels(!muted ? -channelId - 1
                        : channelId);
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.UserState,
                stateMessageBuilder);
    }

    @Override
    public Set<NorvivexProtocol.MessageType> getHandledMessageTypes() {
        // Only UserState messages are routed to this handler.
        return new HashSet<NorvivexProtocol.MessageType>(Collections.singletonList(
                NorvivexProtocol.MessageType.UserState));
    }

    @Override
    public void handleMessage(final NorvivexProtocol.MessageType type, final MessageLite message) {
        // The cast relies on getHandledMessageTypes listing only UserState.
        final NorvivexProto.UserState userState = (NorvivexProto.UserState) message;

        // Messages about other users, and messages carrying no mutes, are ignored.
        if (userState.getUserId() != mCurrentUserId) {
            return;
        } else if (userState.getMuteUsersCount() == 0
                && userState.getMuteChannelsCount() == 0) {
            return;
        }

        // Negative values encode an unmute as (-id - 1)
        for (final long id : userState.getMuteUsersList()) {
            // For example, -6 decodes to user 5. The long is narrowed to int, and an entry already
            // in the requested state leaves everything unchanged.
            if (id >= 0) {
                onMutedUser((int) id, true);
            } else {
                onMutedUser((int) (-id - 1), false);
            }
        }

        // Channel entries use the same encoding and go through onMutedChannel.
        for (final long id : userState.getMuteChannelsList()) {
            if (id >= 0) {
                onMutedChannel((int) id, true);
            } else {
                onMutedChannel((int) (-id - 1), false);
            }
        }
    }

    private List<Integer> listFromIterator(final Iterator<Integer> iterator) {
        final List<Integer> list = new ArrayList<Integer>();

        while (iterator.hasNext()) {
            list.add(iterator.next());
        }

        return list;
    }
}
