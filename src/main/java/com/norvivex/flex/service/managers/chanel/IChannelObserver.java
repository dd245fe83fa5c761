package com.norvivex.flex.service.managers.chanel;

import com.norvivex.flex.service.managers.IServiceManagerObserver;
import com.norvivex.flex.service.model.Channel;

public interface IChannelObserver extends IServiceManagerObserver {

    /**
     * Called after the channel is in both the sorted list and the id lookup.
     */
    void onChannelAdd(Channel channel);
    /**
     * Called after the channel is marked removed and dropped from the manager's lookup.
     */
    void onChannelRemove(Channel channel);

    /**
     * Called for channel that changed it's state besides introduction and deleting.
     * */
    void onChannelUpdate(Channel channel);

    /**
     * NOTE: when a user is moved to another channel, order of call will be as follows:
     * onChannelUpdate(prevCurrent)
     * onChannelUpdate(newCurrent)
     * onCurrentChannelUpdate();
     * */
    void onCurrentChannelUpdate();

    /**
     * Called by clean() after all channels are dropped.
     */
    void onListUpdated();
}
