/*
 * Keeps the client's channel list, fills and updates it from server ChannelState, ChannelRemove
 * and PermissionQuery messages, tracks which channel the current user is in, and reports each
 * change to one IChannelObserver. Moving to a channel happens in two steps: joinChannel sends a
 * PTT stop and a UserState move to the server, while addUserToChannel adjusts user counts locally
 * and, for the current user, sets the current channel and announces it by speech or a sound. When
 * the current channel's config asks for it, a 500 ms timer marks the current channel inactive
 * after a set idle time. curentUserSync places the current user in a channel and sets
 * isCurrentUserSync; only after that does removing the current channel lead to an automatic join
 * of another one, and a Version message clears the flag again.
 */
package com.norvivex.flex.service.managers.chanel;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.R;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.features.individual_call.model.IndividualCallObject;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.e2e.EncryptionManagerImpl;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.tts.TtsManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@link SparseArray} and {@link ArrayList} are used internally to store
 * channels. {@link SparseArray} allows to quickly get channel by id (used
 * widely during message processing), {@link ChannelManager#getChannels()}
 * returns the {@link ArrayList}, which is kept sorted.
 * See {@link #addChannel(Channel)}
 * */
public class ChannelManagerImpl implements ChannelManager, IProtocolHandler {

    public static final String       TAG           = "ChannelManagerImpl";
    /**
     * Placeholder that getCurrentChannel returns when no channel is current, with id -1. It is
     * static, so every instance shares it, and setContext renames it for all of them.
     */
    public static final Channel CurrentDummy = new Channel();
    static {
        CurrentDummy.setId(-1);
        CurrentDummy.setName("Group");
    }

    public final IChannelObserver              mObserver;
    /**
     * Index by channel id over the same Channel objects as mChannelList; addChannel and
     * removeChannel update both, and cleanLight and clean clear both.
     */
    public final SparseArray<Channel>          mChannels;
    public final ArrayList<Channel>            mChannelList;

    /**
     * Set at the end of curentUserSync and cleared by a Version message; while false,
     * removeChannel never picks a new current channel.
     */
    public boolean						isCurrentUserSync = false;
    public final NorvivexAudioManager            mAudioManager;
    public final EncryptionManagerImpl         mEncryptionManager;

    /**
     * May be null; getCurrentChannel then returns CurrentDummy instead.
     */
    public Channel						currentChannel;

    /**
     * Set false by the watcher timer once the idle time has passed; set true again by every
     * setLastActionWithChannelsTime call.
     */
    public boolean currentChannelActive = true;
    /**
     * While true, the watcher never marks the channel inactive, and a pending PTT request does not
     * count as channel activity.
     */
    public boolean ongoingCall = false;
    /**
     * Wall-clock milliseconds of the last channel activity; the watcher compares the elapsed time
     * with lockTimeout converted to milliseconds.
     */
    public long lastActionWithChannelsTime;
    public boolean lockerEnabled;
    public Disposable watcherDisposable;
    public String lastTalkerUser = "";
    public String lastTalkerChannel = "";
    /**
     * Idle time in seconds, as last passed to startWatchForActiveChannel.
     */
    public int lockTimeout;
    /**
     * Emits each non-null channel given to setCurrentChannel, before that channel is flagged as
     * current; subscribers only see channels set after they subscribe.
     */
    public PublishSubject<Channel> channelPublishSubject = PublishSubject.create();

    @Override
    public PublishSubject<Channel> getChannelPublishSubject(){
        return this.channelPublishSubject;
    }

    @Override
    public boolean isOngoingCall() {
        return ongoingCall;
    }

    @Override
    public int getLockTimeout() {
        return lockTimeout;
    }

    @Override
    public void saveLastTalkerUser(String name) {
        lastTalkerUser = name;
    }

    @Override
    public void saveLastTalkerChannel(String name) {
        lastTalkerChannel = name;
    }

    @Override
    public String getLastTalkerUser() {
        return lastTalkerUser;
    }

    @Override
    public String getLastTalkerChannel() {
        return lastTalkerChannel;
    }

    /**
     * Tries candidates in a fixed order and returns the first that is not emergency, can be
     * entered and is not hidden: the user's channel, then (only when isMute) the previous channel,
     * then the id in config "lastchannel", then the id in config "group", then the first such
     * channel in sorted list order. Returns null when there is no current user or no candidate
     * passes.
     */
    @Override
    public Channel getAvailChannelForCurrentUser(boolean isMute) {
        User user = ServiceManagers.get(UserManager.class).getCurrentUser();
        if (user == null){
            return null;
        }
        Channel channel = user.getChannel();
        if (channel != null && !channel.isEmergency() && channel.canEnter() && !channel.isHidden()) {
            Log.i(TAG, "getAvailChannelForCurrentUser user=" + user.getName() + " CURRENT channel=" + channel.getName());
            return channel;
        }

        if (isMute){
            Channel channelPrev = user.getChannelPrev();
            if (channelPrev != null && !channelPrev.isEmergency() && channelPrev.canEnter() && !channelPrev.isHidden()){
                Log.i(TAG, "getAvailChannelForCurrentUser user=" + user.getName() + " PREV channel=" + channelPrev.getName());
                return channelPrev;
            }
        }

        channel = null;
        // A missing or non-numeric config value throws from parseInt; the exception is dropped and
        // the next candidate is tried.
        try {
            String lastChannelId = user.getConfig("lastchannel");
            channel = getChannel(Integer.parseInt(lastChannelId));
        } catch (Exception e) { }
        if (channel != null && !channel.isEmergency() && channel.canEnter() && !channel.isHidden()) {
            Log.i(TAG, "getAvailChannelForCurrentUser user=" + user.getName() + " LAST channel=" + channel.getName());
            return channel;
        }

        channel = null;
        try {
            channel = getChannel(Integer.parseInt(user.getConfig("group")));
        } catch (Exception e) { }
        if (channel != null && !channel.isEmergency() && channel.canEnter() && !channel.isHidden()) {
            Log.i(TAG, "getAvailChannelForCurrentUser user=" + user.getName() + " DEFAULT channel=" + channel.getName());
            return channel;
        }

        for (Channel ch : getChannels()) {
            if (ch != null && !ch.isEmergency() && ch.canEnter() && !ch.isHidden()) {
                Log.i(TAG, "getAvailChannelForCurrentUser user=" + user.getName() + " ANY channel=" + ch.getName());
                return ch;
            }
        }
        // return null if not channel found
        return null;
    }

    @Override
    public void onStateChanged(IndividualCallObject.CallState callState) {
        // States other than ACTIVE and ENDED leave the flag unchanged.
        if (callState == IndividualCallObject.CallState.ACTIVE) ongoingCall = true;
        else if (callState == IndividualCallObject.CallState.ENDED) ongoingCall = false;
    }

    @Override
    public boolean isLockerEnabled() {
        return lockerEnabled;
    }

    @Override
    public void setLastActionWithChannelsTime(long lastActionWithChannel) {
        Log.d(TAG, "setLastActionWithChannelsTime() called with: lastActionWithChannel = [" + lastActionWithChannel + "]");
        // Besides storing the time, this marks the current channel active and sends observers an
        // update for it; reportChannelStatusUpdate returns early when no stored channel has the
        // current channel's id.
        lastActionWithChannelsTime = lastActionWithChannel;
        currentChannelActive = true;
        reportChannelStatusUpdate(getCurrentChannel().getId());
    }

    /**
     * With lockerEnabled false, a timer tick already in flight returns before doing anything;
     * disposing stops later ticks.
     */
    public void releaseChannelLock(){
        lockerEnabled = false;
        if (watcherDisposable != null) watcherDisposable.dispose();
    }

    @Override
    public long getLastActionWithChannelsTime(){
        return lastActionWithChannelsTime;
    }

    @Override
    public boolean isCurrentChannelActive() {
        return currentChannelActive;
    }

    public ChannelManagerImpl(IChannelObserver observer,
                              NorvivexAudioManager audioManager,
                              EncryptionManagerImpl encryptionManager){
        mObserver           = observer;
        mChannels           = new SparseArray<>(20);
        mChannelList        = new ArrayList<>(20);
        mAudioManager       = audioManager;
        mEncryptionManager  = encryptionManager;

        // No channel is current yet, so the lock settings are read from CurrentDummy's config, and
        // the activity time is stamped.
        checkSelectChannelToPtt();
    }

    /**
     * Same as clean but without onListUpdated; neither method resets currentChannel.
     */
    public void cleanLight(){
        mChannels.clear();
        mChannelList.clear();
    }

    public void clean() {
        mChannels.clear();
        mChannelList.clear();
        mObserver.onListUpdated();
    }

    @Override
    public Channel getCurrentChannel() {
        if(currentChannel!=null){
            return currentChannel;
        }else{
            return CurrentDummy;
        }
    }

    /**
     * Clears the current flag on the previous channel, emits and flags the new one, and tells the
     * encryption manager whether it is an emergency channel: config "emergency" absent or "0"
     * gives false, any other value such as "42" gives true. Passing null skips all of that, so
     * getCurrentChannel falls back to CurrentDummy. Every call ends by re-checking the PTT lock
     * for the new channel.
     */
    private void setCurrentChannel(Channel channel) {
        Channel prevChannel = currentChannel;
        if (prevChannel != null && !prevChannel.equals(CurrentDummy)){
            currentChannel.setCurrent(false);
        }

        if(channel!=null){
            channelPublishSubject.onNext(channel);
            channel.setCurrent(true);
            mEncryptionManager.setInEmergencyChannel( channel.getConfig("emergency")!=null && !"0".equals(channel.getConfig("emergency")) );
        }
        currentChannel = channel;
        Log.i(TAG, "setCurrentChannel " + (channel != null ? channel.getName() : "null"));

        checkSelectChannelToPtt();
    }

    /**
     * The lock is on only when the current channel's config "select_channel_to_ptt" is exactly
     * "1"; the idle time comes from "select_channel_to_ptt_timeout" in seconds, so "30" gives 30
     * s, while a missing or non-numeric value gives 10 s. Any other setting stops the watcher. In
     * both cases the activity time is reset, which also marks the channel active.
     */
    private void checkSelectChannelToPtt() {
        if ("1".equals(getCurrentChannel().getConfig("select_channel_to_ptt"))){
            Integer timeout;
            try {
                timeout = Integer.parseInt(getCurrentChannel().getConfig("select_channel_to_ptt_timeout"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                timeout = 10;
            }
            startWatchForActiveChannel(timeout);
        } else {
            releaseChannelLock();
        }
        setLastActionWithChannelsTime(System.currentTimeMillis());
    }

    /**
     * Returned list doesn't contain the dummy "current" channel and is already sorted.
     * */
    @Override
    public List<Channel> getChannels() {
        // Read-only view backed by mChannelList, so it reflects later additions and removals.
        return Collections.unmodifiableList(mChannelList);
    }

    @Override
    public void joinChannel(int channelId){
        // Asking for the channel the user is already in only re-checks the lock and sends nothing
        // to the server.
        if(currentChannel!=null && !currentChannel.equals(CurrentDummy)){
            if(currentChannel.getId()==channelId){
                checkSelectChannelToPtt();
                return;
            }
        }

        Log.i(TAG, "joinChannel chnId=" + channelId);
        // PTT is stopped first, so any transmission ends before the move request goes out.
        // currentChannel is not changed here; only setCurrentChannel changes it, reached through
        // addUserToChannel, curentUserSync or removeChannel.
        NorvivexProto.PttRequest.Builder pttBuilder = NorvivexProto.PttRequest.newBuilder();
        pttBuilder.setStart(false);

        ServiceManagers.get(ConnectionManager.class).sendTcpMessage(NorvivexProtocol.MessageType.PttRequest, pttBuilder);

        NorvivexProto.UserState.Builder userstateBuilder = NorvivexProto.UserState.newBuilder();
        // Needs a current user, because its session identifies who is moved.
        userstateBuilder.setSession(ServiceManagers.get(UserManager.class).getCurrentUser().getSession());
        userstateBuilder.setChannelId(channelId);
        ServiceManagers.get(ConnectionManager.class).sendTcpMessage(NorvivexProtocol.MessageType.UserState, userstateBuilder);
        setLastActionWithChannelsTime(System.currentTimeMillis());
    }

    /**
     * Send event about this channel changes to observer.
     * Will also send the same event about current channel
     * if given channel currently is current.
     */
    @Override
    public void reportChannelStatusUpdate(int channelId) {
        // Does nothing for an unknown id. The current-channel callback follows the per-channel
        // one, matching the order documented on IChannelObserver.
        final Channel channel = getChannel(channelId);
        if (channel == null) {
            return;
        }

        mObserver.onChannelUpdate(channel);

        if (channel.isCurrent()) {
            Log.i(TAG, "=onCurrentChannelUpdate lwpemergency reportChannelStatusUpdate 1");
            mObserver.onCurrentChannelUpdate();
        }
        // Users whose hiddenChannelId equals this id were left without a channel while it was
        // hidden or removed; now that it is visible they are put into it, and addUserToChannel
        // resets their hiddenChannelId to -1.
        if (!channel.isHidden()) {
            //sync with hidden
            for (User user : ServiceManagers.get(UserManager.class).getUsers()) {
                if (user.getHiddenChannelId() == channelId) {
                    Log.i(TAG, "=>reportChannelStatusUpdate addUserToChannel user=" + user.getName() + " channel=" + (channel != null ? channel.getName() : "null"));
                    addUserToChannel(user, channelId);
                    ServiceManagers.get(UserManager.class).reportUserStatusUpdate(user.getId());
                }
            }
        }

    }

    @Override
    public Set<NorvivexProtocol.MessageType> getHandledMessageTypes() {
        NorvivexProtocol.MessageType[] messageTypes = {
                NorvivexProtocol.MessageType.Version,
                NorvivexProtocol.MessageType.ChannelState,
                NorvivexProtocol.MessageType.ChannelRemove,
                NorvivexProtocol.MessageType.ACL,
                NorvivexProtocol.MessageType.PermissionQuery
        };
        // Builds a new set on each call.
        return new HashSet<>(Arrays.asList(messageTypes));
    }

    @Override
    public void handleMessage(NorvivexProtocol.MessageType type, MessageLite msg) {
        Channel channel;
        boolean isEmergencyConfigKeyFound = false;
        switch (type) {
            case Version: {
                isCurrentUserSync = false;
            }
            break;
            case ChannelState:{
                NorvivexProto.ChannelState channelState = (NorvivexProto.ChannelState) msg;
                // A known channel is patched: the name only when the message carries one, and
                // config keys are merged over the existing ones. The emergency flag is then set
                // from whether this message held an "emergency" key, so an update without that key
                // clears the flag.
                channel = getChannel(channelState.getChannelId());

                if(channel!=null){
                    if( channelState.hasName() ){
                        channel.setName( channelState.getName() );
                    }

                    for(int i=0; i<channelState.getConfigCount(); i++){
                        NorvivexProto.KeyValue keyValue = channelState.getConfig(i);
                        if( keyValue.hasKey() && keyValue.hasValue() ){
                            channel.putConfig(keyValue.getKey(), keyValue.getValue());
                            if("emergency".equals(keyValue.getKey())){
                                // The value is parsed as a user id; this case has no try, so a
                                // non-numeric value throws out of handleMessage.
                                channel.setEmergencyUserId( Integer.parseInt(keyValue.getValue()) );
                                isEmergencyConfigKeyFound = true;
                            }
                            if("no_ptt_queue".equals(keyValue.getKey()))
                                channel.setNoPttQueue( "1".equals(keyValue.getValue()) );
                        }
                    }

                    Log.i("channelManagement", "ChannelState name (exists) -> " + channel.getName());
                    channel.setEmergency(isEmergencyConfigKeyFound);
                    mObserver.onChannelUpdate(channel);
                }else{
                    // A new channel copies parent and position even when absent (protobuf then
                    // gives default values), with the has-flags stored alongside so they can be
                    // told apart.
                    channel = new Channel();
                    channel.setId( channelState.getChannelId() );
                    channel.setName( channelState.getName() );
                    channel.setHasParent( channelState.hasParent() );
                    channel.setHasPosition( channelState.hasPosition() );
                    channel.setParent( channelState.getParent() );
                    channel.setPosition( channelState.getPosition() );
                    Log.i("channelManagement", "ChannelState name (new) -> " + channel.getName());

                    for(int i=0; i<channelState.getConfigCount(); i++){
                        NorvivexProto.KeyValue keyValue = channelState.getConfig(i);
                        if( keyValue.hasKey() && keyValue.hasValue() ){
                            channel.putConfig(keyValue.getKey(), keyValue.getValue());
                            if("emergency".equals(keyValue.getKey())) {
                                channel.setEmergency(true);
                                channel.setEmergencyUserId( Integer.parseInt(keyValue.getValue()) );
                            }
                            if("no_ptt_queue".equals(keyValue.getKey()))
                                channel.setNoPttQueue( "1".equals(keyValue.getValue()) );
                        }
                    }

                    // Inserted in sorted position, which also fires onChannelAdd.
                    addChannel(channel);
                }
            }
            break;
            case ChannelRemove: {
                NorvivexProto.ChannelRemove channelRemove = (NorvivexProto.ChannelRemove) msg;
                channel = getChannel(channelRemove.getChannelId());
                if (channel == null) {
                    break;
                }
                Log.i("channelManagement", "ChannelRemove name -> " + channel.getName());
                // Flagged as removed before removeChannel runs, so observers see the flag in
                // onChannelRemove; removeChannel may already have moved the current user elsewhere
                // by then.
                channel.setRemoved(true);
                removeChannel(channel.getId());
                mObserver.onChannelRemove(channel);
            }
            break;
            case ACL:{
                Log.d("channelManagement", "handleMessage: ACL rule came");
            } break;
            case PermissionQuery:
                Log.d("channelManagement", "handleMessage: PermissionQuery");
                try {
                    // The message is parsed again from its bytes into the concrete PermissionQuery
                    // type. Any exception in this block is logged and dropped.
                    NorvivexProto.PermissionQuery query = NorvivexProto.PermissionQuery.parseFrom(msg.toByteArray());
                    int chId = query.getChannelId();
                    int permissions = query.getPermissions();
                    Channel chn = getChannel(chId);
                    chn.setPermissions(permissions);
                    Log.d("channelManagement", "handleMessage: channel name=" + chn.getName() + " permissions=" + permissions);
                    // A channel the user may no longer enter is taken off the list; this path
                    // sends no onChannelRemove.
                    if(!chn.canEnter()) {
                        removeChannel(chId);
                    } else {
                        reportChannelStatusUpdate(chId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "handleMessage exception: " + e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves a user between channels locally. Example: moving from A with 3 users to B with 1
     * leaves A at 2 and B at 2. A hidden, non-dynamic, non-emergency target is treated as not
     * found: the user is left without a channel and the requested id is kept in hiddenChannelId so
     * reportChannelStatusUpdate can place the user later. Counts are adjusted here, so the user's
     * channel is then set without counting.
     */
    public void addUserToChannel(User user, int chId) {
        Channel prevChannelOfUser = user.getChannel();
        Channel foundChanel = null;

        Log.i(TAG,
                "=>addUserToChannel user=" + user.getName() +
                " prev channel=" + (prevChannelOfUser != null ? prevChannelOfUser.getName() : "null") +
                " new channel=" + chId);
        if(prevChannelOfUser!=null) {
            prevChannelOfUser.setUserCount(prevChannelOfUser.getUserCount() - 1);
            mObserver.onChannelUpdate(prevChannelOfUser);
        }

        foundChanel = getChannel(chId);
        if( foundChanel != null && !foundChanel.isDynamic() && foundChanel.isHidden() && !foundChanel.isEmergency() ) {
            foundChanel = null;
        }

        if( foundChanel != null ){
            foundChanel.setUserCount( foundChanel.getUserCount()+1 );
            mObserver.onChannelUpdate( foundChanel );

            // Only a move of the current user changes currentChannel and gives spoken or audible
            // feedback.
            if(user.isCurrent()){
                Log.i(TAG, "addUserToChannel current user=" + user.getName() + " foundChannel=" + (foundChanel != null ? foundChanel.getName() : "null"));
                user.setHiddenChannelId(-1);
                setCurrentChannel(foundChanel);
                Log.i(TAG, "=onCurrentChannelUpdate lwpemergency addUserToChannel 2");
                mObserver.onCurrentChannelUpdate();

                // With text-to-speech active, a call channel such as "Bob fdx call #12" is spoken
                // as "Bob fdx call", other names as they are, and nothing is said for a null name;
                // without it a sound is played instead.
                if (ServiceManagers.get(TtsManager.class).isActive()) {
                    if(foundChanel.getName() != null) {
                        if (foundChanel.getName().contains("fdx call #")
                                || foundChanel.getName().contains("ptv call #")
                                || foundChanel.getName().contains("video call #")) {
                            String callerNumber = formatChannelName(foundChanel.getName());
                            ServiceManagers.get(TtsManager.class).sayJoinChannel(callerNumber);
                        } else {
                            ServiceManagers.get(TtsManager.class).sayJoinChannel(foundChanel.getName());
                        }
                    }
                } else {
                    mAudioManager.playEventSound(NorvivexAudioManager.CHANGE_CHANNEL);
                }
            }
        }
        user.setChannelWithoutCount(foundChanel);
        if(foundChanel!=null) {
            user.setHiddenChannelId(-1);
        } else {
            //sync with hidden
            user.setHiddenChannelId(chId);
        }
        Log.i(TAG, "<=addUserToChannel user=" + user.getName() + " channel=" + (foundChanel != null ? foundChanel.getName() : "null"));
    }

    /**
     * Returns the text before the first '#', trimmed.
     */
    private String formatChannelName(String s) {
        String[] parts = s.split("#");
        return parts[0].trim();
    }

    /**
     * Needs the channel list to be loaded. It targets the current channel, or an available one
     * when only CurrentDummy is current. A user without a channel is joined there and placed
     * locally at once; if that leaves the user still without one, as with a hidden target, a
     * second choice is tried. Clearing currentChannel first stops joinChannel from skipping the
     * request as an already-joined channel.
     */
    public void curentUserSync( User user ){
        if (user == null){
            return;
        }

        Channel userChannel = user.getChannel();
        Channel channel = getCurrentChannel();

        if(channel.equals(CurrentDummy))
            channel = getAvailChannelForCurrentUser(false);

        Log.i(TAG, "curentUserSync user=" + user.getName() + " channel=" + (userChannel != null ? userChannel.getName() : "null"));
        if(user.getChannel()==null && channel !=null ){
            setCurrentChannel(null);
            joinChannel(channel.getId());
            addUserToChannel(user, channel.getId());
        }

        if( user.getChannel() == null ){
            Channel chToEnter = getAvailChannelForCurrentUser(false);
            if(chToEnter !=null) {
                setCurrentChannel(null);
                joinChannel(chToEnter.getId());
                addUserToChannel(user, chToEnter.getId());
            }
        }

        // A user whose PTT is disabled has any pending PTT request withdrawn.
        if( user.isDisablePtt() ){
            PttManager pttManager = ServiceManagers.get(PttManager.class);
            // проверяем что в данный момент ПТТ запрошено
            if(pttManager != null && pttManager.isPttRequested())
                pttManager.requestPtt(false, -1);
        }

        // The user's channel may still be null here, which leaves CurrentDummy as the current
        // channel.
        setCurrentChannel( user.getChannel() );

        mObserver.onChannelUpdate(getCurrentChannel());
        Log.i(TAG, "=onCurrentChannelUpdate lwpemergency curentUserSync 3");
        mObserver.onCurrentChannelUpdate();
        mAudioManager.playEventSound(NorvivexAudioManager.CHANGE_CHANNEL);

        // The answers come back through the PermissionQuery case of handleMessage, which may
        // remove channels the user can't enter.
        for (Channel ch : getChannels()) {
            if (!ch.getHasRequestedPermissions()) {
                //именно для старых серваков
                Log.i(TAG, "curentUserSync user=" + user.getName() + " old server, force PermissionQuery");
                NorvivexProto.PermissionQuery.Builder builder = NorvivexProto.PermissionQuery.newBuilder();
                builder.setChannelId(ch.getId());
                ServiceManagers.get(ConnectionManager.class).sendTcpMessage(NorvivexProtocol.MessageType.PermissionQuery, builder);
            }
        }

        // Set only at the end, so channel removals during the sync don't trigger a rejoin.
        isCurrentUserSync = true;
    }

    @Override
    public Channel getChannel(int id) {
        // Returns null for an unknown id.
        return mChannels.get(id);
    }

    private void addChannel(Channel channel) {
        // Channel must be Comparable for this search. A non-negative result means an equal channel
        // is stored and an exception is thrown; otherwise -result-1 is the sorted insertion point,
        // so a result of -3 inserts at index 2.
        final int searchResult = Collections.binarySearch(mChannelList, channel);
        if (searchResult >= 0) {
            throw new RuntimeException("Channel already in the list");
        }
        mChannelList.add(-searchResult-1, channel);

        mChannels.put(channel.getId(), channel);
        mObserver.onChannelAdd(channel);
    }

    /**
     * Returns false for an unknown id. Users of a removed non-dynamic channel lose their channel
     * but keep its id in hiddenChannelId so reportChannelStatusUpdate can place them back; user
     * counts are not changed here.
     */
    private boolean removeChannel(int channelId){
        Channel channel = mChannels.get(channelId);
        if(channel!=null){
            mChannels.remove(channelId);
            mChannelList.remove(channel);
        }else{
            return false;
        }

        Log.i(TAG, "removeChannel " + channel.getName());
        if(!channel.isDynamic()) {
            //как потом сервер соовщит о добалении пользователя в канал?
            for (User user : ServiceManagers.get(UserManager.class).getUsers()) {
                Channel userChannel = user.getChannel();
                if (userChannel != null && userChannel.getId() == channelId) {
                    Log.i(TAG, "=>removeChannel addUserToChannel user=" + user.getName() + " channel=" + (channel != null ? channel.getName() : "null"));
                    user.setChannelWithoutCount(null);//hidden
                    //sync with hidden
                    user.setHiddenChannelId(channelId);
                }
            }
        }

        // After sync, removing the current channel (or any removal while none is current) joins
        // another channel. Setting currentChannel to null first means joinChannel always sends its
        // request and setCurrentChannel does not touch the removed channel's current flag; a null
        // choice leaves CurrentDummy as the current channel.
        if (isCurrentUserSync && (currentChannel == null || channel.equals(currentChannel)) ){
            // remove and join other channel if current was removed
            currentChannel = null;
            //TODO: need to check - setCurrentChannel(null) - ??
            Channel chToEnter = getAvailChannelForCurrentUser(false);
            if (chToEnter !=null ){
              joinChannel(chToEnter.getId());
            }
            setCurrentChannel(chToEnter);
        }
        return true;
    }

    /**
     * Unknown ids are ignored; observers hear only of a real change, and the current-channel
     * callback follows when the channel is current.
     */
    public void setChannelMute(int channelId, boolean mute) {
        final Channel channel = mChannels.get(channelId);
        if (channel != null) {
            final boolean oldValue = channel.isMuted();
            channel.setMuted(mute);
            if (oldValue != mute) {
                mObserver.onChannelUpdate(channel);
                if (channel.isCurrent()) {
                    Log.i(TAG, "=onCurrentChannelUpdate lwpemergency setChannelMute");
                    mObserver.onCurrentChannelUpdate();
                }
            }
        }
    }

    @Override
    public void setChannelListening(int channelId, boolean listen) {
        final Channel channel = mChannels.get(channelId);
        if (channel != null) {
            final boolean oldValue = channel.isListening();
            channel.setListening(listen);
            if (oldValue != listen) {
                mObserver.onChannelUpdate(channel);
                if (channel.isCurrent()) {
                    Log.i(TAG, "=onCurrentChannelUpdate lwpemergency setChannelListening 4");
                    mObserver.onCurrentChannelUpdate();
                }
            }
        }
    }

    /**
     * Replaces any running watcher. It ticks at once and then every 500 ms on the main thread;
     * each tick refreshes PTT, and a pending PTT request outside a call counts as activity. Once
     * idle time exceeds max(timeout, 1) seconds, so 10,000 ms for 10 and 1,000 ms for 0, it marks
     * the channel inactive, stops and notifies. An early return during a call or after release
     * keeps it ticking. It does not restart itself; checkSelectChannelToPtt starts it again.
     */
    public void startWatchForActiveChannel(final int timeout) {
        Log.d(TAG, "startWatchForActiveChannel() called with: timeout = [" + timeout + "]");
        if (watcherDisposable != null) watcherDisposable.dispose();
        lockTimeout = timeout;
        lockerEnabled = true;

        watcherDisposable = Observable.interval(0L, 500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(t -> {
                    ServiceManagers.get(PttManager.class).refreshPtt(true);
                    if (ServiceManagers.get(PttManager.class).isPttRequested() && !ongoingCall) setLastActionWithChannelsTime(System.currentTimeMillis());
                })
                .filter(t -> (System.currentTimeMillis()-lastActionWithChannelsTime) > Math.max(timeout,1)*1000)
                .subscribe(t -> {
                    Log.d(TAG, "startWatchForActiveChannel: in subscribe");
                    if (ongoingCall || !lockerEnabled) return;
                    currentChannelActive = false;
                    watcherDisposable.dispose();
                    reportChannelStatusUpdate(getCurrentChannel().getId());
                    ServiceManagers.get(PttManager.class).refreshPtt(true);
                });
    }

    public void setContext(Context context){
        // CurrentDummy is static, so the localized name applies to every instance.
        CurrentDummy.setName( context.getResources().getString(R.string.no_channel_available) );
    }
}
