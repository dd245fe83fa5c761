/*
 * Feature that owns the lone-worker message list. enable creates the LwpListManagerImpl, hands it
 * the observer stored so far and builds the drawer action that opens LwpListFragment; disable
 * stops and drops the manager. The observer can be set before or after enable, since
 * setMessageObserver and enable both pass it on. getMessageManager falls back to an empty dummy
 * while no manager exists. sendMessageReq sends one message request over TCP for the life of this
 * feature object.
 */
package com.norvivex.flex.features.lwp_list;

import android.content.Context;
import android.os.Bundle;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.user.UserManager;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LwpListFeature implements IFeature {

    public LwpListManagerImpl mMessageManager;
    public ILwpListObserver mObserver;

    public IAction drawerAction;

    public boolean sentReq;

    /**
     * Returns a fresh empty dummy on each call while disabled, so callers read an empty list
     * instead of null.
     */
    public LwpListManager getMessageManager() {
        if (mMessageManager != null) {
            return mMessageManager;
        }
        return new DummyLwpListManager();
    }

    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }

    @Override
    public void enable(Context context) {
        mMessageManager = new LwpListManagerImpl(context);
        mMessageManager.setMessageObserver(mObserver);
        // Tells an observer that is already attached, such as an open list screen, to reload from
        // the newly created manager.
        if (mObserver != null) {
            mObserver.onListChange();
        }

        Bundle b = new Bundle();
        // The action opens LwpListFragment with an empty argument bundle; the order 132 sets its
        // place among the drawer actions.
        drawerAction = new ActionBuilder(context, LwpListFeature.class)
                .setTitle(R.string.lone_worker_list)
                .setIcon(R.drawable.ic_emergency_journal_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(132)
                .setFragment(FeatureUtils.newFragment(LwpListFragment.class.getName(), b, true, false))
                .build();
    }

    @Override
    public void disable() {
        // The null check makes a second disable, or disable before enable, do nothing;
        // drawerAction is left in place.
        if (mMessageManager != null) {
            mMessageManager.stop();
            mMessageManager = null;
        }
    }

    @Override
    public IAction getDrawerAction() {
        return drawerAction;
    }

    public IAction getActionLauncher() {
        return drawerAction;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T chat) {
        return null;
    }

    @Override
    public List<IAction> getActions(Object chat) {
        return null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        // Null while the feature is disabled, because the manager doubles as the protocol handler.
        return mMessageManager;
    }

    @Nullable
    @Override
    public Collection<Event> getEventsFilter() {
        return null;
    }

    public void setMessageObserver(ILwpListObserver observer) {
        // Stored so a later enable can pass it to the new manager; passing null detaches the
        // current screen.
        mObserver = observer;
        if (mMessageManager != null) {
            mMessageManager.setMessageObserver(observer);
        }
    }

    public void sendMessageReq() {
        // sentReq is never reset, so only the first call on this feature object sends a request.
        // It asks for as many messages as the current user's maximum list length, on channel 0.
        if (!sentReq) {
            NorvivexProto.TAMessageReq.Builder aTAMsgReq = NorvivexProto.TAMessageReq.newBuilder()
                    .setCount(ServiceManagers.get(UserManager.class).getCurrentUser()
                            .getMaxListLen())
                    .setChannelId(0);

            ServiceManagers.get(ConnectionManager.class).sendTcpMessage(
                    NorvivexProtocol.MessageType.TAMessageReq, aTAMsgReq);
            sentReq = true;
        }
    }
}
