/*
 * Supplies a title showing the current channel's name, which it reads from the ChannelManager
 * obtained through ServiceManagers. The name is read when the object is built and again when a
 * title listener is set. onCurrentChannelUpdate reads it once more and calls the listener only
 * when the text differs. The other channel events change nothing here.
 */
package com.norvivex.flex.app.main;

import com.norvivex.flex.app.NorvivexTitle;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.chanel.IChannelObserver;
import com.norvivex.flex.service.model.Channel;

public class CurentChannelTitle implements NorvivexTitle, IChannelObserver {
    public String mCurrentChannelName;
    public TitleUpdateListener mTitleListener;

    public CurentChannelTitle() {
        mCurrentChannelName = ServiceManagers.get(ChannelManager.class).getCurrentChannel().getName();
    }

    @Override
    public String getText() {
        return mCurrentChannelName;
    }

    @Override
    public void setTitleUpdateListener(TitleUpdateListener listener) {
        // Setting the listener does not call it, so the caller reads getText to see the refreshed
        // name.
        mTitleListener = listener;
        // on subscribe refresh the current channel name
        mCurrentChannelName = ServiceManagers.get(ChannelManager.class).getCurrentChannel().getName();
    }

    private void notifyListener() {
        if(mTitleListener != null) {
            mTitleListener.titleUpdated(mCurrentChannelName);
        }
    }

    @Override
    public void onCurrentChannelUpdate() {
        String newCurrentChannelName = ServiceManagers.get(ChannelManager.class).getCurrentChannel().getName();
        // The comparison uses equals, so an update that keeps the same name text causes no
        // listener call.
        if(!mCurrentChannelName.equals(newCurrentChannelName)) {
            // Update only if name changed
            mCurrentChannelName = newCurrentChannelName;
            notifyListener();
        }
    }

    @Override
    public void onListUpdated() {

    }

    @Override
    public void onChannelAdd(Channel channel) {

    }

    @Override
    public void onChannelUpdate(Channel channel) {

    }

    @Override
    public void onChannelRemove(Channel channel) {

    }
}
