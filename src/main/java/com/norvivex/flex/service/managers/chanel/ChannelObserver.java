/*
 * Gives an abstract IChannelObserver adapter whose five callbacks do nothing, so a subclass
 * overrides only the channel events it cares about and ignores the rest.
 */
package com.norvivex.flex.service.managers.chanel;

import com.norvivex.flex.service.model.Channel;

public abstract class ChannelObserver implements IChannelObserver {

    @Override
    public void onChannelAdd(Channel channel) {
        // do nothing
    }

    @Override
    public void onChannelRemove(Channel channel) {
        // do nothing
    }

    @Override
    public void onChannelUpdate(Channel channel) {
        // do nothing
    }

    @Override	public void onCurrentChannelUpdate() {
        // do nothing
    }

    @Override
    public void onListUpdated(){
        // do nothing
    }
}
