/*
 * Holds the client-side state of one user: identity, channel membership, talking state,
 * permissions, favorites, missed calls and a string config map. Setting the channel keeps the
 * channels' user counts in step and remembers the last ordinary channel as the previous one.
 * Changing the talking state updates the channel's talking user and its missed-activity flag.
 * Config entries are published through a PublishSubject, so observers can follow a single key.
 * Favorites live in a static name list shared by all instances and are saved through Settings;
 * instances are equal by id, sort by real name and travel through a Parcel in a fixed field order.
 */
package com.norvivex.flex.service.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.norvivex.flex.Settings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class User implements Parcelable, Comparable<User>
{
    /**
     * User state codes stored in userState; here they are only set and read back through the
     * getter and setter.
     */
    public final static int USERSTATE_NONE = 0;
    public final static int USERSTATE_MUTED = 1;
    public final static int USERSTATE_DEAFENED = 2;

    /**
     * Talking state codes; setTalkingState treats PASSIVE as silent and lets WHISPERING leave the
     * channel's talking user unchanged.
     */
    public final static int TALKINGSTATE_PASSIVE = 0;
    public final static int TALKINGSTATE_TALKING = 1;
    public final static int TALKINGSTATE_SHOUTING = 2;
    public final static int TALKINGSTATE_WHISPERING = 3;

    /**
     * Fallback in milliseconds (120000, two minutes) used by getSlTimeToChange when the sl_time
     * config is missing, not a number, or not positive.
     */
    public static final long TIME_TO_CHANGE_DEFAULT = 1000 * 120;

    public final static Object USER_MUTEX = new Object();
    /**
     * Threshold shared by all users: isPriority is true only when a user's mPriorityValue is
     * strictly greater than this.
     */
    public static int sCurrentPriority;

    /**
     * Global switch read by getName; when true, a non-empty nameAlias replaces the real name.
     */
    public static boolean useAlias = false;

    public int id;
    public int session;
    public String name;
    public String nameAlias;
    public boolean isCurrent;
    public Channel channel;
    public Channel channelPrev;
    public int talkingState;
    public boolean mPttGranted;
    public boolean mInCall;
    public boolean mAllowIndividualCall, mAllowDirectIndividualCall, mAllowMap;
    public boolean mAllowAmbienceListening;
    public boolean mDisablePtt;

    public boolean mAllowOfs;
    public boolean broadcastCall;
    public boolean videoCall;
    public boolean ptvCall;
    public boolean videoEmergency;


    public Date lastOnline;
    public int userState;
    /**
     * Stays -1 until setHiddenChannelId is called.
     */
    public int hiddenChannelId = -1;

    /**
     * Per-user config store; putConfig and removeConfig also emit each change on configSubject.
     */
    public final Map<String, String> mConfig = new HashMap<>();
    /**
     * Emits (key, value) for each put and (key, "") for each removal; a PublishSubject replays
     * nothing, so getConfigChangeObservable prepends the current value itself.
     */
    public final PublishSubject<Pair<String, String>> configSubject = PublishSubject.create();

    public boolean isOnline;
    public GeoPoint geoPoint;
    /**
     * True by default and set true again after reading from a Parcel, because this flag is not
     * parcelled.
     */
    public boolean shareLocation = true;

    public boolean muted;
    public boolean deafened;

    //избранный абонент
    public boolean mFavorite;
    /**
     * Changed only by incMissedCallCount and decMissedCallCount; the decrement stops at zero.
     */
    public int mMissedCallCount;
    public int maxListLen;

    //идет ли запись вызова
    public boolean mAudioRecording;
    //приоритетный абонент
    public boolean mPriority;
    /**
     * Compared against sCurrentPriority in isPriority; mPriority is not consulted there.
     */
    public int mPriorityValue;

    public boolean mChannel;
    public boolean mEmergency;

    public boolean isIncrementalSound;

    public String getUserBridge() {
        return userBridge;
    }

    public void setUserBridge(String userBridge) {
        this.userBridge = userBridge;
    }

    public String userBridge;

    public boolean isIncrementalSound() {
        return isIncrementalSound;
    }

    public void setIncrementalSound(boolean incrementalSound) {
        isIncrementalSound = incrementalSound;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isPTVCall() {
        return ptvCall;
    }

    public void setPTVCall(boolean ptvCall) {
        this.ptvCall = ptvCall;
    }

    public boolean isVideoEmergency() {
        return videoEmergency;
    }

    public void setVideoEmergency(boolean videoEmergency) {
        this.videoEmergency = videoEmergency;
    }

    public boolean isTogglePTT() {
        return togglePTT;
    }

    public void setTogglePTT(boolean togglePTT) {
        this.togglePTT = togglePTT;
    }

    public boolean togglePTT;
    /**
     * Favorite names shared by all instances; setName derives mFavorite from membership, and
     * setFavorite edits the list and saves it.
     */
    public static List<String> sFavoriteList = new ArrayList<>();

    public static void setFavoriteList(List<String> value)
    {
        // Replaces the list reference. Users that already exist keep their mFavorite until setName
        // is called on them again.
        sFavoriteList = value;
    }

    public User()
    {

    }

    /**
     * Rebuilds a user from data written by writeToParcel; fields that are not parcelled keep their
     * defaults, except shareLocation, which is reset to true.
     */
    public User(Parcel in)
    {
        readFromParcel(in);

        this.shareLocation = true;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getSession()
    {
        return session;
    }

    public void setSession(int session)
    {
        this.session = session;
    }

    public boolean isOnline()
    {
        return isOnline;
    }

    public void setOnline(boolean isOnline)
    {
        this.isOnline = isOnline;
    }

    public String getName()
    {
        // Example: with useAlias true and nameAlias "", the empty check fails and the real name is
        // returned.
        return useAlias && this.nameAlias != null && !this.nameAlias.equals("") ? this.nameAlias : this.name;
    }

    public String getAlias()
    {
        return nameAlias;
    }

    public void setName(String name)
    {
        this.name = name;

        // Favorite status follows the name, so renaming a user can turn mFavorite on or off.
        this.mFavorite = sFavoriteList.contains(this.name);
    }

    public String getRealName()
    {
        return name;
    }

    public boolean isCurrent()
    {
        return isCurrent;
    }

    public void setCurrent(boolean isCurrent)
    {
        this.isCurrent = isCurrent;
    }

    @Nullable
    final public Channel getChannel()
    {
        return channel;
    }

    public void setChannel(Channel channel)
    {
        // Must run before channel is replaced, so that the outgoing channel can become
        // channelPrev.
        saveChannelPrev();

        // A move decrements the old channel's count and increments the new one's; going from A(3)
        // to B(5) leaves A at 2 and B at 6. Passing null only decrements.
        if (this.channel != null)
            this.channel.setUserCount(this.channel.getUserCount() - 1);

        this.channel = channel;
        if (channel != null) {
            this.channel.setUserCount(this.channel.getUserCount() + 1);
        }
    }

    /**
     * Works like setChannel but leaves both channels' user counts untouched, so the counts stay
     * right only if the caller adjusts them.
     */
    public void setChannelWithoutCount(Channel channel)
    {
        saveChannelPrev();

        this.channel = channel;
    }

    @Nullable
    final public Channel getChannelPrev()
    {
        return channelPrev;
    }

    private void saveChannelPrev()
    {
        // Only ordinary channels are remembered: emergency, hidden or non-enterable channels leave
        // channelPrev on the last channel that qualified.
        if (channel != null
                && !channel.isEmergency()
                && channel.canEnter()
                && !channel.isHidden())
            channelPrev = channel;
    }

    public void setNameAlias(String alias)
    {
        nameAlias = alias;
    }

    public Date getLastOnline()
    {
        return lastOnline;
    }

    public void setLastOnline(Date value)
    {
        lastOnline = value;
    }

    public int getUserState()
    {
        return userState;
    }

    public void setUserState(int value)
    {
        this.userState = value;
    }

    public int getTalkingState()
    {
        return talkingState;
    }

    public void setTalkingState(int newTalkState)
    {
        // Without a channel only the new state is stored; no talking-user or missed-activity
        // bookkeeping happens.
        if (channel != null) {
            // When speech starts (passive to any other state), the user becomes the channel's
            // talking user unless whispering.
            if (talkingState == TALKINGSTATE_PASSIVE && newTalkState != TALKINGSTATE_PASSIVE) {
                if (newTalkState != TALKINGSTATE_WHISPERING)
                    channel.setTalkingUser(this);
            } else if (talkingState != TALKINGSTATE_PASSIVE && newTalkState == TALKINGSTATE_PASSIVE) {

                // The talking user is cleared only when this user was talking or shouting and is still
                // the channel's talker, so a newer talker is kept.
                if (talkingState != TALKINGSTATE_WHISPERING && channel.getTalkingUser() == this)
                    channel.setTalkingUser(null);

                // When speech ends, activity is marked missed for another user's talk and cleared
                // for the current user's own talk.
                if (isCurrent)
                    channel.setActivityMissed(false);
                else
                    channel.setActivityMissed(true);
            }
        }

        // Assigned last because the branches above compare against the old state.
        talkingState = newTalkState;
    }

    public boolean isPttGranted()
    {
        return mPttGranted;
    }

    public void setPttGranted(boolean value)
    {
        mPttGranted = value;
    }

    public boolean isInCall() {
        return mInCall;
    }

    public void setInCall(boolean inCall) {
        this.mInCall = inCall;
    }
    public boolean isAllowIndividualCall()
    {
        return mAllowIndividualCall;
    }
    public boolean isAllowDirectIndividualCall()
    {
        return mAllowDirectIndividualCall;
    }

    public void setAllowIndividualCall(boolean value)
    {
        mAllowIndividualCall = value;
    }
    public void setAllowDirectIndividualCall(boolean value)
    {
        mAllowDirectIndividualCall = value;
    }

    public boolean isAllowMap()
    {
        return mAllowMap;
    }

    public void setAllowMap(boolean value)
    {
        mAllowMap = value;
    }

    public boolean isAllowOfs() {
        return mAllowOfs;
    }

    public void setAllowOfs(boolean mAllowOfs) {
        this.mAllowOfs = mAllowOfs;
    }

    public boolean isAllowAmbienceListening()
    {
        return mAllowAmbienceListening;
    }

    public void setAllowAmbienceListening(boolean value)
    {
        mAllowAmbienceListening = value;
    }

    public boolean isDisablePtt()
    {
        return mDisablePtt;
    }

    public void setDisablePtt(boolean value)
    {
        mDisablePtt = value;
    }
    @Nullable public String getConfig(String key) {
        return mConfig.get(key);
    }

    @NotNull public Observable<String> getConfigChangeObservable(final String key) {
        // startWith first emits the current value (or "" if absent), then later changes for this
        // key, where a removal arrives as "". Example: with "a"="1", a subscriber to "a" gets "1",
        // then "2" after putConfig("a","2").
        return configSubject.startWith(new Pair<>(key,getConfig(key,""))).filter(input -> input.first.equals(key)).map(pair -> pair.second);
    }

    @NotNull public String getConfig(String key, String defaultValue) {
        String out = mConfig.get(key);
        return out != null ? out : defaultValue;
    }

    @NotNull public Boolean getBooleanConfig(String key) {
        // Only the exact string "1" counts as true; an absent key defaults to "0" and is false, as
        // are "true" or "yes".
        return "1".equals(getConfig(key,"0"));
    }

    @NotNull public Integer getIntConfig(String key, int defaultValue) {
        try {
            String out = mConfig.get(key);
            // A non-numeric value such as "abc" falls back to defaultValue through the catch
            // instead of throwing.
            return out != null ? Integer.valueOf(out) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getSlTimeToChange(){
        try {
            // sl_time is scaled by 3000 ms, so "10" gives 30000. A missing key makes parseInt
            // throw, and that, like a zero or negative result, falls to the default.
            long result = Integer.parseInt(getConfig("sl_time")) * 3000L;
            return result > 0 ? result : TIME_TO_CHANGE_DEFAULT;
        }catch (Exception e){
            return TIME_TO_CHANGE_DEFAULT;
        }
    }

    public long getSlTimeToRemove() {
        // Twice getSlTimeToChange, e.g. 240000 ms when the default applies.
        return getSlTimeToChange() * 2;
    }

    public void putConfig(String key, String value) {

        // Null keys or values are ignored, so no null reaches the map or the subscribers.
        if (key == null || value == null) return;
        // Interning makes equal keys and values share one instance.
        key = key.intern();
        value = value.intern();

        this.mConfig.put(key, value);
        configSubject.onNext(new Pair<>(key, value));
    }

    public void removeConfig(String key) {
        this.mConfig.remove(key);
        // Emits "" even when the key was not present.
        configSubject.onNext(new Pair<>(key, ""));
    }

    public Set<String> keySet() {
        // Returns the map's live key view, so later puts and removals show through it.
        return mConfig.keySet();
    }

    @Nullable public GeoPoint getGeoPoint() {
        return this.geoPoint;
    }

    public void setGeoPoint(final GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public boolean isShareLocation() {
        // Location counts as shared only for an online user with sharing on and a point whose
        // latitude and longitude are both non-zero; exactly 0 on either axis counts as no
        // location.
        return this.isOnline && this.shareLocation && this.geoPoint != null && this.geoPoint.getLat() != 0 && this.geoPoint.getLon() != 0;
    }

    public void setShareLocation(final boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public boolean isDeafened()
    {
        return this.deafened;
    }

    public void setDeafened(boolean dfed)
    {
        this.deafened = dfed;
    }

    public boolean isMuted()
    {
        return this.muted;
    }

    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }

    public boolean isFavorite()
    {
        return mFavorite;
    }

    public void setFavorite(boolean value, Context context)
    {
        // Does nothing, including no save, when the value is unchanged.
        if(value != mFavorite)
        {
            mFavorite = value;
            if (mFavorite && !sFavoriteList.contains(name)) {
                sFavoriteList.add(name);
            } else if(!mFavorite && sFavoriteList.contains(name)) {
                // Removes only the first matching entry.
                for (int i = 0; i < sFavoriteList.size(); i++)
                    if (sFavoriteList.get(i).equals(name)) {
                        sFavoriteList.remove(i);
                        break;
                    }
            }

            // The whole list is written through Settings after each change.
            Settings settings = new Settings(context);
            settings.setFavorites(sFavoriteList);
        }
    }

    public int getMissedCallCount()
    {
        return mMissedCallCount;
    }

    public int getMaxListLen() {
        return maxListLen;
    }

    public void setMaxListLen(int maxListLen) {
        this.maxListLen = maxListLen;
    }

    public boolean isAudioRecording()
    {
        return mAudioRecording;
    }

    public void setAudioRecording(boolean value)
    {
        mAudioRecording = value;
    }

    public boolean isPriority()
    {
        // The comparison is strict: a value equal to sCurrentPriority is not priority.
        return mPriorityValue > sCurrentPriority;
    }

    public int getPriorityValue()
    {
        return mPriorityValue;
    }

    public void setPriorityValue(int value)
    {
        mPriorityValue = value;
    }

    public boolean isChannel()
    {
        return mChannel;
    }

    /**
     * Overload of setChannel that takes a boolean; it sets only mChannel and touches no counts.
     */
    public void setChannel(boolean value)
    {
        mChannel = value;
    }

    public void setHiddenChannelId(int value)
    {
        hiddenChannelId = value;
    }

    public int getHiddenChannelId()
    {
        return hiddenChannelId;
    }

    public boolean isEmergency()
    {
        return mEmergency;
    }

    public void setEmergency(boolean value)
    {
        mEmergency = value;
    }

    public boolean isBroadcastCall() {
        return broadcastCall;
    }

    public void setBroadcastCall(boolean broadcastCall) {
        this.broadcastCall = broadcastCall;
    }

    @Override
    public final boolean equals(Object object)
    {
        // Identity is the numeric id alone, so instances with different names or sessions are
        // equal when their ids match; hashCode returns id to stay consistent with this.
        return object instanceof User && ((User)object).id == this.id;
    }

    @Override
    public final int hashCode()
    {
        return id;
    }

    public int compareTo(User other)
    {
        // Orders by real name, not the alias getName may show; users with different ids and the
        // same name compare as 0 while not being equal.
        return name.compareTo(other.name);
    }

    public String toString()
    {
        return this.id + " " + this.session + " " + this.name + " " + this.channel + " " + this.nameAlias;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Leading version marker that readFromParcel reads and discards; everything after it must
        // stay in this exact order.
        parcel.writeInt(0); //version
        parcel.writeInt(id);
        parcel.writeInt(session);
        parcel.writeString(name);
        parcel.writeString(nameAlias);
        parcel.writeInt(talkingState);
        // Positions 0 to 6 of this array are read back by the same indexes in readFromParcel.
        parcel.writeBooleanArray(new boolean[] {isCurrent, muted, mAllowMap, mAllowIndividualCall, mInCall, mFavorite, mAllowOfs});
        parcel.writeParcelable(channel, 0);
        parcel.writeLong(lastOnline.getTime());
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
    {
        public User createFromParcel(Parcel in)
        {
            return new User(in);
        }

        public User[] newArray(int size)
        {
            return new User[size];
        }
    };

    /**
     * Leaves the channel and decrements its count without recording channelPrev, unlike
     * setChannel.
     */
    public void clearUser()
    {
        if (channel != null)
            channel.setUserCount(channel.getUserCount() - 1);
        channel = null;
    }

    public boolean isTalking()
    {
        return talkingState != TALKINGSTATE_PASSIVE;
    }

    public void incMissedCallCount()
    {
        mMissedCallCount++;
    }
    public void decMissedCallCount()
    {
        // Never goes below zero.
        mMissedCallCount = mMissedCallCount > 0 ? mMissedCallCount - 1 : 0;
    }

    private void readFromParcel(Parcel in)
    {
        //version
        in.readInt();

        id = in.readInt();
        session = in.readInt();
        name = in.readString();
        nameAlias = in.readString();

        talkingState = in.readInt();

        // The size must match the seven flags written by writeToParcel.
        boolean flags[] = new boolean[7];
        in.readBooleanArray(flags);
        isCurrent = flags[0];
        muted = flags[1];
        mAllowMap = flags[2];
        mAllowIndividualCall = flags[3];

        mInCall = flags[4];
        mFavorite = flags[5];
        mAllowOfs = flags[6];

        // Uses the thread's context class loader to resolve the parcelled Channel.
        channel = in.readParcelable(Thread.currentThread().getContextClassLoader());

        lastOnline = new Date(in.readLong());
    }
}
