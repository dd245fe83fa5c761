/*
 * Keeps the client's roster of users up to date from UserState, UserRemove and ServerSync protocol
 * messages, which arrive through handleMessage. The same User objects are held in three places:
 * mUsers indexed by id, mUserList kept in display order, and mOnlineUsers indexed by session.
 * ServerSync looks up the current user by session, so a UserState carrying that session must have
 * arrived first. Each change is reported to the IUserObserver, and current-user changes also go to
 * CurrentUserListeners and currentUserSubject. Emergency contact getters read the current user's
 * config and fall back to the server config once start has set configManager.
 */
package com.norvivex.flex.service.managers.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.Settings;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.chanel.ChannelManagerImpl;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.model.GeoPoint;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.CrashSilentHandler;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Triple;

import org.jetbrains.annotations.Nullable;

public class UserManagerImpl implements UserManager, IProtocolHandler, SharedPreferences.OnSharedPreferenceChangeListener {
   public static final String TAG = UserManagerImpl.class.getSimpleName();
   public static final String EMERGENCY_PHONE = "emergency_phone";
   public static final String EMERGENCY_SMS_PHONE = "emergency_sms_phone";
   public static final String EMERGENCY_EMAIL = "emergency_email";
   /**
    * Placeholder returned by getCurrentUser before ServerSync or after clean, so callers never get
    * null; its id of -1 is what currentUserObservable filters out.
    */
   public static final User CurrentDummy = new User();

   static {
      CurrentDummy.setId(-1);
      CurrentDummy.setName("User");
   }

   public final ChannelManagerImpl mChannelManager;
   public final IUserObserver mObserver;
   public final FeatureManager mFeatureManager;
   /**
    * The id map, the sorted list and the session map share the same User instances, so a change
    * made through one is visible through the others.
    */
   public final SparseArray<User> mUsers;
   public final ArrayList<User> mUserList;
   public final Map<Integer, User> mOnlineUsers;
   private User currentUser;
   public Comparator<User> mGroupComparator;
   /**
    * Listeners are notified only when a ServerSync resolves the current user.
    */
   public List<CurrentUserListener> currentUserListeners = new ArrayList<>();
   /**
    * A PublishSubject does not replay, so currentUserObservable prepends the present value for
    * late subscribers.
    */
   public PublishSubject<User> currentUserSubject = PublishSubject.create();
   public PttManager mPttManager;
   public SharedPreferences preferences;
   public ServerConfigManager configManager;
   public Settings settings;

   @Override
   public String getCurrentUserTelephone() {
      // The key is read with a null default so an absent entry takes the same server-config
      // fallback as an empty one.
      return replaceEmptyPhone(getCurrentUser().getConfig(EMERGENCY_PHONE, null));
   }

   /**
    * Empty or null input is replaced by the server's emergency_phone value. Before start,
    * configManager is null, so the input is returned as is, with null turned into "".
    */
   private String replaceEmptyPhone(String input) {
      if (TextUtils.isEmpty(input) && configManager != null) {
         return configManager.getConfig(EMERGENCY_PHONE, "");
      }
      return input != null ? input : "";
   }

   @Override
   public Observable<String> getCurrentUserPhoneSubject() {
      // The observable is bound to the User returned at call time, which is the dummy if this runs
      // before ServerSync; each emitted value passes through the same fallback.
      return getCurrentUser().getConfigChangeObservable(EMERGENCY_PHONE).map(this::replaceEmptyPhone);
   }

   @Override
   public String getCurrentUserSmsPhone() {
      return replaceEmptySMSPhone(getCurrentUser().getConfig(EMERGENCY_SMS_PHONE, null));
   }

   @Override
   public String getCurrentUserEmail() {
      return replaceEmptyEmail(getCurrentUser().getConfig(EMERGENCY_EMAIL, null));
   }

   /**
    * Applies the same fallback rule as replaceEmptyPhone, for the SMS number key.
    */
   private String replaceEmptySMSPhone(String input) {
      if (TextUtils.isEmpty(input) && configManager != null) {
         return configManager.getConfig(EMERGENCY_SMS_PHONE, "");
      }
      return input != null ? input : "";
   }

   /**
    * Applies the same fallback rule as replaceEmptyPhone, for the email key.
    */
   private String replaceEmptyEmail(String input) {
      if (TextUtils.isEmpty(input) && configManager != null) {
         return configManager.getConfig(EMERGENCY_EMAIL, "");
      }
      return input != null ? input : "";
   }

   @Override
   public Observable<String> getCurrentUserSmsPhoneSubject() {
      return getCurrentUser().getConfigChangeObservable(EMERGENCY_SMS_PHONE).map(this::replaceEmptySMSPhone);
   }

   @Override
   public Observable<String> getCurrentUserEmailSubject() {
      return getCurrentUser().getConfigChangeObservable(EMERGENCY_EMAIL).map(this::replaceEmptyEmail);
   }

   /**
    * UI selection and display state, stored here behind getters and setters and not read by
    * message handling.
    */
   public boolean stateDisplaying = false;
   public User mSelectedUser;

   @SuppressLint("UseSparseArrays")
   public UserManagerImpl(IUserObserver observer, ChannelManagerImpl channelManager, FeatureManager flm) {
      mObserver = observer;
      mChannelManager = channelManager;
      mFeatureManager = flm;
      // 1000 is only the starting capacity; all three collections grow past it.
      mUsers = new SparseArray<>(1000);
      mUserList = new ArrayList<>(1000);
      mOnlineUsers = new HashMap<>(1000);
      // Online users sort before offline ones. Among users with the same online state, a user in
      // the current channel comes first, and the rest are ordered by name. For example, A online
      // in the current channel and B online elsewhere gives -1. The result is 1 when either user
      // is null, or when lhs is offline and rhs is online.
      mGroupComparator = (lhs, rhs) -> {
         if (lhs != null && rhs != null) {
            if (lhs.isOnline() == rhs.isOnline()) {
               if (lhs.getChannel() != null && lhs.getChannel().isCurrent() && (rhs.getChannel() == null || !rhs.getChannel().isCurrent())) {
                  return -1;
               } else if (!(lhs.getChannel() != null && lhs.getChannel().isCurrent()) && rhs.getChannel() != null && rhs.getChannel().isCurrent()) {
                  return 1;
               } else {
                  return lhs.getName().compareTo(rhs.getName());
               }
            } else if (lhs.isOnline() && !rhs.isOnline()) {
               return -1;
            }
         }
         return 1;
      };
   }

   public void setPttManager(PttManager pttManager) {
      mPttManager = pttManager;
   }

   /**
    * Must run before config fallbacks, the v_em setting and alias preferences take effect. The
    * direct call at the end loads the stored alias preference without waiting for a change.
    */
   public void start(Context context) {
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
      preferences.registerOnSharedPreferenceChangeListener(this);
      configManager = ServiceManagers.get(ServerConfigManager.class);
      settings = new Settings(context);
      onSharedPreferenceChanged(preferences, "name_alias_enable");
   }

   /**
    * Only the preference listener is released; configManager and settings stay set.
    */
   public void stop() {
      if (preferences != null) {
         preferences.unregisterOnSharedPreferenceChangeListener(this);
         preferences = null;
      }
   }

   /**
    * Resets everything, including the current user, so getCurrentUser returns the dummy again.
    */
   public void clean() {
      currentUser = null;
      mUserList.clear();
      mOnlineUsers.clear();
      mUsers.clear();
   }

   /**
    * Clears only the session index; users keep their id-map and list entries and their online
    * flags.
    */
   public void cleanLight() {
      mOnlineUsers.clear();
   }

   @Override
   public User getCurrentUser() {
      return currentUser != null ? currentUser : CurrentDummy;
   }

   @Nullable
   @Override
   public User getCurrentUserNullable() {
      return currentUser;
   }

   @Override
   public Observable<User> currentUserObservable() {
      // Subscribers get the current user at subscription time, unless it is the dummy, followed by
      // every later current-user push.
      return currentUserSubject.startWith(getCurrentUser()).filter(user -> user.getId() != -1);
   }

   @Override
   public List<User> getUsers() {
      // A read-only view of the live list, so later additions and re-sorts show through it.
      return Collections.unmodifiableList(mUserList);
   }

   @Override
   public void reportUserStatusUpdate(int userId) {
      final User user = getUser(userId);
      if (user != null) {
         if (!user.isCurrent()) {
            mObserver.onUserUpdate(user);
         } else {
            mObserver.onCurrentUserUpdate();
         }
      }
   }

   /**
    * Emits (user id, key, value) for every config entry that carries a value in a UserState, for
    * any user.
    */
   public PublishSubject<Triple<Integer, String, String>> userConfigUpdateSubject = PublishSubject.create();

   @Override
   public Observable<Triple<Integer, String, String>> getUserConfigUpdateSubject(String key) {
      // The id filter calls getCurrentUser for each item, so it follows whichever user is current
      // when the item arrives.
      return userConfigUpdateSubject
            .filter(triple -> triple.getSecond().equals(key))
            .filter(triple -> triple.getFirst().equals(getCurrentUser().getId()));
   }

   @Override
   public User getOnlineUser(int session) {
      return mOnlineUsers.get(session);
   }

   @Override
   public Comparator<User> getComparator() {
      return mGroupComparator;
   }

   @Override
   public void addCurrentUserListener(CurrentUserListener l) {
      currentUserListeners.add(l);
   }

   @Override
   public void removeCurrentUserListener(CurrentUserListener l) {
      currentUserListeners.remove(l);
   }

   /**
    * New users start offline, with last-online at the epoch, and are added to both the id map and
    * the list; callers re-sort afterwards.
    */
   private static User newUser(SparseArray<User> userMap, ArrayList<User> userList, int id, String name) {
      final User user = new User();
      user.setId(id);
      user.setName(name);
      user.setOnline(false);
      user.setLastOnline(new Date(0));
      userMap.put(id, user);
      userList.add(user);
      return user;
   }

   @Override
   public User getUser(int userId) {
      return mUsers.get(userId);
   }

   @Override
   public Set<NorvivexProtocol.MessageType> getHandledMessageTypes() {
      return new HashSet<>(Arrays.asList(
            NorvivexProtocol.MessageType.UserState,
            NorvivexProtocol.MessageType.UserRemove,
            NorvivexProtocol.MessageType.ServerSync
      ));
   }

   @Override
   public void handleMessage(NorvivexProtocol.MessageType type, MessageLite msg) {
      switch (type) {
         case UserState:
            final NorvivexProto.UserState us = (NorvivexProto.UserState) msg;
            // Updates with a missing or zero user id are dropped.
            if (!us.hasUserId() || us.getUserId() == 0) {
               return;
            }
            boolean newUser = false;
            User user = getUser(us.getUserId());
            // An update for an unknown user without a name is dropped whole, so its session,
            // channel and config are lost as well.
            if (user == null) {
               if (us.hasName()) {
                  user = newUser(mUsers, mUserList, us.getUserId(), us.getName());
                  newUser = true;
               } else {
                  return;
               }
            }
            // A session marks the user online and indexes them by it. No session marks them
            // offline with session 0 and places them in the given channel, or in channel 0 if none
            // is given.
            if (us.hasSession()) {
               user.setSession(us.getSession());
               mOnlineUsers.put(user.getSession(), user);
               user.setOnline(true);
            } else {
               user.setSession(0);
               user.setOnline(false);
               if (us.hasChannelId()) {
                  mChannelManager.addUserToChannel(user, us.getChannelId());
               } else {
                  mChannelManager.addUserToChannel(user, 0);
               }
            }
            if (us.hasName()) {
               user.setName(us.getName());
            }
            // A new online user is placed in a channel even when the message has no channel field,
            // using whatever getChannelId returns. The PTT manager is told only when the current
            // user is already known and in a channel.
            if ((newUser && user.isOnline()) || us.hasChannelId()) {
               mChannelManager.addUserToChannel(user, us.getChannelId());
               if (currentUser != null && user.isCurrent() && currentUser.getChannel() != null) {
                  mPttManager.channelChange();
               }
            }
            if (us.hasLastOnline()) {
               user.setLastOnline(new Date(us.getLastOnline()));
            }
            // user state: 0 = normal, 1 = muted, 2 = deafened
            if (us.hasSelfDeaf() || us.hasSelfMute()) {
               if (us.getSelfDeaf()) {
                  user.setUserState(2);
               } else if (us.getSelfMute()) {
                  user.setUserState(1);
               } else {
                  user.setUserState(0);
               }
            }
            // The server mute flag overrides the state chosen from the self flags.
            if (us.hasMute()) {
               user.setMuted(us.getMute());
               user.setUserState(user.isMuted() ? 1 : 0);
            }
            if (us.hasDeaf()) {
               user.setDeafened(us.getDeaf());
               // Deafening forces muted through the OR, but clearing deaf does not clear an
               // earlier mute.
               user.setMuted(user.isMuted() | user.isDeafened());
               user.setUserState(!user.isDeafened() ? user.isMuted() ? 1 : 0 : 2);
            }
            // Suppress is applied last and overwrites the state. For example, selfDeaf true with
            // suppress false ends at 0.
            if (us.hasSuppress()) {
               user.setUserState(us.getSuppress() ? 1 : 0);
            }
            // Applied only to the current user. A non-negative entry mutes that channel; a
            // negative entry c unmutes channel -(c+1). For example, -1 unmutes channel 0 and -6
            // unmutes channel 5.
            if (us.getMuteChannelsCount() > 0 && user.isCurrent()) {
               for (long c : us.getMuteChannelsList()) {
                  Log.i(TAG, "UserState recv. seq= MUTED=" + c);
                  if (c >= 0) {
                     mChannelManager.setChannelMute((int) c, true);
                  } else {
                     mChannelManager.setChannelMute((int) -(c + 1), false);
                  }
               }
            }
            // Uses the same sign encoding as the mute list, here to turn listening on or off.
            if (us.getListeningChannelsCount() > 0 && user.isCurrent()) {
               for (long c : us.getListeningChannelsList()) {
                  Log.i(TAG, "UserState recv. seq= LISTENING=" + c);
                  if (c >= 0) {
                     mChannelManager.setChannelListening((int) c, true);
                  } else {
                     mChannelManager.setChannelListening((int) -(c + 1), false);
                  }
               }
            }
            // A key with a value is stored, mapped to typed fields and published. A key without a
            // value is removed from the config and not published. Entries without a key are
            // skipped.
            for (NorvivexProto.KeyValue keyValue : us.getConfigList()) {
               if (keyValue.hasKey()) {
                  if (keyValue.hasValue()) {
                     user.putConfig(keyValue.getKey(), keyValue.getValue());
                     handleSpecialKeys(user, keyValue.getKey(), keyValue.getValue());
                     userConfigUpdateSubject.onNext(new Triple<>(user.getId(), keyValue.getKey(), keyValue.getValue()));
                  } else {
                     user.removeConfig(keyValue.getKey());
                  }
               }
            }
            if (us.hasShareLocation()) {
               user.setShareLocation(us.getShareLocation());
            }
            if (us.hasGeoPoint()) {
               // The time is passed only when the point carries one; otherwise the two-argument
               // GeoPoint constructor is used.
               if (us.getGeoPoint().hasTime()) {
                  user.setGeoPoint(new GeoPoint(us.getGeoPoint().getLat(), us.getGeoPoint().getLon(), us.getGeoPoint().getTime()));
               } else {
                  user.setGeoPoint(new GeoPoint(us.getGeoPoint().getLat(), us.getGeoPoint().getLon()));
               }
            }
            // For the current user, il_active is copied from the server config, and the feature
            // manager is told whether this message carried any config entries.
            if (user.isCurrent()) {
               Log.i(TAG, "lonewworkerfeature user state us.getConfigList().size = " + us.getConfigList().size());
               currentUser.putConfig("il_active", configManager.getConfig("il_active"));
               mFeatureManager.serverSync(currentUser, us.getConfigList().size() > 0);
               if (currentUser != null) {
                  currentUserSubject.onNext(currentUser);
               }
            }
            // The list is re-sorted after every accepted UserState. A
            // ConcurrentModificationException is handed to CrashSilentHandler instead of
            // propagating.
            try {
               Collections.sort(mUserList, mGroupComparator);
            } catch (ConcurrentModificationException e) {
               new CrashSilentHandler(e);
            }
            // Each accepted UserState produces exactly one observer callback: add, current-user
            // update or user update.
            if (newUser) {
               mObserver.onUserAdd(user);
            } else if (user.isCurrent()) {
               mObserver.onCurrentUserUpdate();
            } else {
               mObserver.onUserUpdate(user);
            }
            break;
         case UserRemove:
            final NorvivexProto.UserRemove ur = (NorvivexProto.UserRemove) msg;
            // Absent fields become -1 so removeUser skips that half; an error is logged when
            // neither half matched a user.
            if (!removeUser(ur.hasSession() ? ur.getSession() : -1, ur.hasUserId() ? ur.getUserId() : -1)) {
               Log.e("ReconnectLoop", "invalid UserRemove ur=" + ur);
            }
            break;
         case ServerSync:
            final NorvivexProto.ServerSync ss = (NorvivexProto.ServerSync) msg;
            // The current user is found by session in the online index; if it is not there, the
            // method returns without notifying anyone.
            currentUser = mOnlineUsers.get(ss.getSession());
            if (currentUser == null) {
               Log.wtf(TAG, "ServerSync: current user not found");
               return;
            }
            // Listeners run before setCurrent(true) and the priority setup.
            for (CurrentUserListener cul : currentUserListeners) {
               cul.handleCurrentUserReceived(currentUser);
            }
            // A failure in any sync step is logged, and onListUpdated still runs afterwards.
            try {
               currentUser.setCurrent(true);
               // The global priority is the user's priority when the server allows priority, and 0
               // otherwise or when configManager is not set.
               User.sCurrentPriority = configManager != null && configManager.getBooleanConfig("allow_priority") ? currentUser.getPriorityValue() : 0;
               mChannelManager.curentUserSync(currentUser);
               if (currentUser.getChannel() != null) {
                  mPttManager.channelChange();
               }
               if (currentUser != null && configManager != null) {
                  currentUser.putConfig("il_active", configManager.getConfig("il_active"));
               }
               mObserver.onCurrentUserUpdate();
               Log.i(TAG, "lonewworkerfeature serversync user state ");
               mFeatureManager.serverSync(currentUser, true);
               if (currentUser != null) {
                  currentUserSubject.onNext(currentUser);
               }
            } catch (Exception e) {
               Log.e(TAG, "handleMessage: Exception " + e);
               e.printStackTrace();
            }
            mObserver.onListUpdated();
            break;
      }
   }

   /**
    * The session half only takes the user offline, giving them session -1 and channel -1, and
    * keeps them in the roster. The userId half removes the user entirely. Sessions 0 and -1 are
    * treated as absent. For example, session 7 with userId -1 leaves the user listed but offline.
    * Returns true if either half matched.
    */
   private boolean removeUser(int session, int userId) {
      boolean handled = false;
      if (session != -1 && session != 0) {
         User user = mOnlineUsers.get(session);
         if (user != null) {
            mOnlineUsers.remove(user.getSession());
            user.setOnline(false);
            user.setSession(-1);
            mChannelManager.addUserToChannel(user, -1);
            handled = true;
            mObserver.onUserUpdate(user);
         }
      }
      if (userId != -1 && getUser(userId) != null) {
         User user = getUser(userId);
         mChannelManager.addUserToChannel(user, -1);
         mUsers.remove(user.getId());
         // Breaking right after remove stops the for-each iterator from advancing over the
         // modified list, which would throw.
         for (User userx : mUserList) {
            if (userx.getId() == user.getId()) {
               mUserList.remove(userx);
               break;
            }
         }
         handled = true;
         mObserver.onUserRemove(user);
      }
      return handled;
   }

   /**
    * Maps known config keys onto typed User fields; unknown keys change nothing. Boolean flags are
    * true only for exactly "1". The value is parsed to an int once, and a non-numeric value leaves
    * 0, which only max_list_len and priority use; for example, max_list_len "abc" sets 0.
    */
   private void handleSpecialKeys(User user, String key, String value) {
      int actualValue = 0;
      try {
         actualValue = Integer.parseInt(value);
      } catch (Exception ignored) {
      }
      if ("ambience_listening".equals(key)) {
         user.setAllowAmbienceListening("1".equals(value));
      }
      if ("name_alias".equals(key)) {
         user.setNameAlias(value);
      }
      if ("allow_map".equals(key)) {
         user.setAllowMap("1".equals(value));
      }
      if ("no_ptt_btn".equals(key)) {
         user.setDisablePtt("1".equals(value));
      }
      if ("max_list_len".equals(key)) {
         user.setMaxListLen(actualValue);
      }
      if ("allow_cad".equals(key)) {
         user.setAllowOfs("1".equals(value));
      }
      if ("allow_individual_call".equals(key)) {
         user.setAllowIndividualCall("1".equals(value));
      }
      if ("adic".equals(key)) {
         user.setAllowDirectIndividualCall("1".equals(value));
      }
      if ("priority".equals(key)) {
         user.setPriorityValue(actualValue);
         // Changing the current user's priority also updates the global priority, using the same
         // allow_priority rule as ServerSync.
         if (user.isCurrent()) {
            User.sCurrentPriority = configManager != null && configManager.getBooleanConfig("allow_priority") ? actualValue : 0;
         }
      }
      if ("service_user".equals(key)) {
         user.setChannel("1".equals(value));
      }
      // Video keys are applied only on API 19 and above; v_em also needs settings from start and
      // SMART app mode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "v_call".equals(key)) {
         user.setVideoCall("1".equals(value));
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "ptv".equals(key)) {
         user.setPTVCall("1".equals(value));
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "v_em".equals(key)) {
         if (settings != null && settings.isAppModeSMART()) {
            user.setVideoEmergency("1".equals(value));
         }
      }
      if ("t_ptt".equals(key)) {
         user.setTogglePTT("1".equals(value));
      }
      if ("eiev".equals(key)) {
         user.setIncrementalSound("1".equals(value));
      }
      // Empty values for br and abcall are ignored, so earlier settings stay in place.
      if ("br".equals(key) && !value.isEmpty()) {
         user.setUserBridge(value);
      }
      if ("abcall".equals(key) && !value.isEmpty()) {
         user.setBroadcastCall("1".equals(value));
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if ("name_alias_enable".equals(key)) {
         boolean currentState = User.useAlias;
         User.useAlias = sharedPreferences.getBoolean("name_alias_enable", false);
         if (currentState != User.useAlias) {
            mObserver.onListUpdated();
         }
      }
   }

   @Override
   public User getSelectedUser() {
      return mSelectedUser;
   }

   @Override
   public void setSelectedUser(User selectedUser) {
      mSelectedUser = selectedUser;
   }

   @Override
   public boolean getUserDisplayingState() {
      return stateDisplaying;
   }

   @Override
   public void setUserDisplayingState(boolean state) {
      stateDisplaying = state;
   }
}
