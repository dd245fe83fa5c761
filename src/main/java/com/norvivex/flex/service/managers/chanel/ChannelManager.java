/*
 * Service-manager contract for channels: looking up the current channel, all channels or one by
 * id, joining and listening, lock settings, remembering the last talking user and channel, and the
 * time of the last channel action. Channel changes are pushed through a PublishSubject, so
 * subscribers see only changes emitted after they subscribe.
 */
package com.norvivex.flex.service.managers.chanel;

import com.norvivex.flex.features.individual_call.model.IndividualCallObject;
import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.service.model.Channel;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

public interface ChannelManager extends IServiceManager {
    Channel getCurrentChannel();
    List<Channel> getChannels();
    Channel getChannel(int channelId);

    PublishSubject<Channel> getChannelPublishSubject();

    void onStateChanged(IndividualCallObject.CallState callState);

    void joinChannel(int channelId);
    void reportChannelStatusUpdate(int channelId);
    void setChannelListening(int channelId, boolean enablePtt);

    boolean isLockerEnabled();
    int getLockTimeout();

    Channel getAvailChannelForCurrentUser(boolean lastChannel);
    boolean isOngoingCall();
    String getLastTalkerUser();
    String getLastTalkerChannel();
    void saveLastTalkerUser(String userId);
    void saveLastTalkerChannel(String channelId);
    boolean isCurrentChannelActive();
    /**
     * Paired with getLastActionWithChannelsTime; the value is a time in milliseconds.
     */
    void setLastActionWithChannelsTime(long timeMs);
    long getLastActionWithChannelsTime();

}
