/*
 * Turns channel multi-listen into a feature. enable fetches the user manager and creates and
 * starts a MultiListenManagerImpl, and disable stops and drops it. In between, getActions and
 * startListen turn channel state into listen, muted-listen or stop calls on that manager, which
 * also acts as the protocol handler. The action lambdas read the shared fields when tapped.
 */
package com.norvivex.flex.features.multilisten;

import android.content.Context;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiListenFeature implements IFeature {

    public IMultiListenManager mManager;
    public UserManager mUserManager;

    @Override
    public List<IAction> getActions(Object task) {
        final List<IAction> actions;
        if (task instanceof Channel) {
            final Channel channel = (Channel) task;
            final int id = channel.getId();
            if (channel.isListening()) {
                actions = Collections.singletonList(FeatureUtils.newAction(R.string.feature_multilisten_toggle,
                        R.drawable.selector_action_multilisten_stop, 700,
                        false, MultiListenFeature.class, (context) -> {
                            // Muting needs a user manager and the current user's allow_mute flag.
                            // Without either, a tap on a listening channel stops it.
                            boolean muted = mUserManager != null
                                    && mUserManager.getCurrentUser().getBooleanConfig("allow_mute");
                            // The manager is read when the action is tapped, not when it is built,
                            // so an action kept after disable finds null and does nothing.
                            IMultiListenManager m = mManager;
                            if (m != null) {
                                if (muted) {
                                    m.listenStartMuted(id);
                                } else {
                                    m.listenStop(id);
                                }
                            }
                        }));
            } else if (channel.isMuted()) {
                actions = Collections.singletonList(FeatureUtils.newAction(R.string.feature_multilisten_toggle,
                        R.drawable.selector_action_multilisten_start_muted, 700,
                        false, MultiListenFeature.class, (context) -> {
                            IMultiListenManager m = mManager;
                            if (m != null) {
                                m.listenStop(id);
                            }
                        }));
            } else {
                actions = Collections.singletonList(FeatureUtils.newAction(R.string.feature_multilisten_toggle,
                        R.drawable.selector_action_multilisten_current_start, 700,
                        false, MultiListenFeature.class, (context) -> {
                            IMultiListenManager m = mManager;
                            if (m != null) {
                                m.listenStart(id);
                            }
                        }));
            }
        } else {
            actions = null;
        }
        return actions;
    }

    @Override
    public void enable(@NotNull Context context) {
        mUserManager = ServiceManagers.get(UserManager.class);


        // Each enable builds and starts a new manager. enable must run before disable or
        // startListen, because both dereference the manager directly.
        mManager = new MultiListenManagerImpl();
        mManager.start(context);
    }

    @Override
    public void disable() {
        mManager.stop();
        mManager = null;
    }

    public void startListen(int channelId, boolean isRoot) {
        ChannelManager channelManager = ServiceManagers.get(ChannelManager.class);
        Channel channel = channelManager.getChannel(channelId);
        // An unknown channel id ends the call without any manager request.
        if (channel == null) {
            return;
        }

        // A root request always starts plain listening. Otherwise a channel that is already muted
        // gets listenStartMuted, and any other channel gets listenStop.
        if (isRoot) {
            mManager.listenStart(channelId);
        } else {
            if (channel.isMuted()) {
                mManager.listenStartMuted(channelId);
            } else {
                mManager.listenStop(channelId);
            }
        }

    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        // This is null while no manager exists. Otherwise the cast relies on the manager object
        // also implementing IProtocolHandler.
        return (IProtocolHandler) mManager;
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
    public <T> List<IStatus<T>> getStatuses(T iStatusReceiver) {
        return null;
    }

    @Override
    public boolean requestEnable(@NotNull Context ctx) {
        return true;
    }
}
