/*
 * Offers mute and unmute actions for users and for the current channel, and owns the
 * MuteManagerImpl that holds and sends the mute state. enable creates and starts the manager, and
 * disable stops it and drops it. While the feature is disabled, getActions and getProtocolHandler
 * return null. Each action's listener calls setUserMute or setChannelMute on the manager when the
 * action is processed.
 */
package com.norvivex.flex.features.mute;

import android.content.Context;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.features.multilisten.MultiListenFeature;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MuteFeature implements IFeature {
    /**
     * Non-null only between enable and disable; null means the feature is off.
     */
    @Nullable
    public MuteManagerImpl mManager;

    /**
     * Returns a one-element list for a User or a Channel, or null when no action applies or the
     * object is of any other type.
     */
    @Override
    public List<IAction> getActions(final Object object) {
        if (mManager == null) {
            return null;
        } else if (object instanceof User) {
            final User user = (User) object;

            // A user gets no action when it has no channel. It also gets none when its channel is
            // not being listened to and is either not current or itself muted. For example, a user
            // in a muted current channel that nobody listens to gets null.
            if (user.getChannel() == null
                    || !user.getChannel().isListening() &&
                       (!user.getChannel().isCurrent() || user.getChannel().isMuted())) {
                return null;
            } else if (mManager.isUserMuted(user.getId())) {
                return Collections.singletonList(FeatureUtils.newAction(
                        R.string.action_user_mute_title,
                        R.drawable.ic_mute_off,
                        700,
                        false,
                        MuteFeature.class,
                        new FeatureUtils.ActionProcessListener() {
                            @Override
                            public void onActionProcessed(final Context context) {
                                // The manager is read again when the action runs, because disable
                                // may have cleared it after the action was built.
                                if (mManager != null) {
                                    mManager.setUserMute(user.getId(), false);
                                }
                            }
                        }));
            } else if (user.getPriorityValue()
                    <= ServiceManagers.get(UserManager.class).getCurrentUser().getPriorityValue()) {
                // Reached only when the target's priority value is not above the current user's.
                return Collections.singletonList(FeatureUtils.newAction(
                        R.string.action_user_mute_title,
                        R.drawable.ic_mute_on,
                        700,
                        false,
                        MuteFeature.class,
                        new FeatureUtils.ActionProcessListener() {
                            @Override
                            public void onActionProcessed(final Context context) {
                                if (mManager != null) {
                                    mManager.setUserMute(user.getId(), true);
                                }
                            }
                        }));
            }
        } else if (object instanceof Channel) {
            final Channel channel = (Channel) object;

            // Channel actions are offered only for the current channel, and only while no
            // MultiListenFeature is registered with the FeatureManager.
            if (!channel.isCurrent() || ServiceManagers.get(FeatureManager.class)
                    .getFeature(MultiListenFeature.class) != null) {
                return null;
            } else if (mManager.isChannelMuted(channel.getId())) {
                return Collections.singletonList(FeatureUtils.newAction(
                        R.string.action_channel_mute_title,
                        R.drawable.selector_action_channel_unmute,
                        700,
                        false,
                        MuteFeature.class,
                        new FeatureUtils.ActionProcessListener() {
                            @Override
                            public void onActionProcessed(final Context context) {
                                if (mManager != null) {
                                    mManager.setChannelMute(channel.getId(), false);
                                }
                            }
                        }));
            } else {
                // The mute icon differs between a channel that is being listened to and one that
                // is only current.
                return Collections.singletonList(FeatureUtils.newAction(
                        R.string.action_channel_mute_title,
                        channel.isListening() ? R.drawable.selector_action_channel_mute
                                : R.drawable.selector_action_channel_current_mute,
                        700,
                        false,
                        MuteFeature.class,
                        new FeatureUtils.ActionProcessListener() {
                            @Override
                            public void onActionProcessed(final Context context) {
                                if (mManager != null) {
                                    mManager.setChannelMute(channel.getId(), true);
                                }
                            }
                        }));
            }
        }

        // Reached for objects that are neither a User nor a Channel, and for an unmuted user whose
        // priority value is above the current user's.
        return null;
    }

    @Override
    public IAction getDrawerAction() {
        return null;
    }

    @Nullable
    @Override
    public Collection<Event> getEventsFilter() {
        return null;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(final T object) {
        return null;
    }

    @Override
    public boolean requestEnable(@NotNull final Context context) {
        return true;
    }

    @Override
    public void enable(@NotNull final Context context) {
        // A new manager is made on every enable and started at once, which sends the stored mutes
        // and registers its observers.
        mManager = new MuteManagerImpl();
        mManager.start();
    }

    @Override
    public void disable() {
        if (mManager != null) {
            // stop unregisters the observers before the reference is dropped, so they stop
            // updating a discarded manager.
            mManager.stop();
            mManager = null;
        }
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return mManager;
    }

    /**
     * Flips the state recorded in the manager's local set. setChannelMute only sends the request,
     * so the set changes when a UserState for the current user is handled.
     */
    public void muteToggleChannel(final Channel channel) {
        mManager.setChannelMute(channel.getId(), !mManager.isChannelMuted(channel.getId()));
    }
}
