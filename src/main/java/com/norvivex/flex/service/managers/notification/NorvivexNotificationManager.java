/*
 * Sends notifications to listed users, channels or with no recipients at all over the TCP
 * connection, and sorts incoming notifications into delivery confirmations or messages for the
 * observer. Each outgoing request gets the next id from idCounter. When a callback is passed, it
 * waits in calbacks under that id until a Notification with the same id and the current user as
 * actor comes back; it is then removed and called with the recipients that could be resolved.
 * Notifications from other actors reach mObserver as a key/value map, a byte array, or both. clean
 * resets the counter and drops pending callbacks.
 */
package com.norvivex.flex.service.managers.notification;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class NorvivexNotificationManager implements IServiceManager, IProtocolHandler {

    private static final String TAG = "Notification";

    public final ConnectionManager mConnectionManager;
    public final UserManager mUserManager;

    public final INotificationObserver mObserver;

    /**
     * Last id handed out; it is incremented before each send, so the first request gets id 1, and
     * after clean numbering starts again at 1.
     */
    public long idCounter = 0;

    /**
     * Pending callbacks keyed by request id; an entry exists only for sends that passed a callback
     * and is removed when its confirmation arrives.
     */
    public HashMap<Long, INotificationCallback> calbacks = new HashMap<>();


    public NorvivexNotificationManager(INotificationObserver observer,
                              ConnectionManager connectionManager,
                              UserManager userManager) {

        mConnectionManager = connectionManager;
        mUserManager = userManager;
        mObserver = observer;
    }

    /**
     * Pending callbacks are dropped without being called, so requests still in flight will never
     * report back.
     */
    public void clean() {

        idCounter = 0;
        calbacks.clear();
    }

    /**
     * Shared by all public send methods: null users, channels, config or data leave those fields
     * unset, and only the first vararg callback is kept while any others are ignored.
     */
    private void sendNotificationInt(List<User> users, List<Channel> channels,
                                     String type, HashMap<String, String> config, byte[] data, INotificationCallback ... callbacks) {

        idCounter++;

        NorvivexProto.Notification.Builder sd = NorvivexProto.Notification.newBuilder()
                .setId(idCounter)
                .setType(type);

        // Each map entry becomes one KeyValue; the order follows HashMap iteration, not insertion.
        if(config!=null)
            for (String k : config.keySet())
                sd.addConfig(NorvivexProto.KeyValue.newBuilder()
                .setKey(k).setValue(config.get(k)));

        if(data!=null)
            sd.setData(ByteString.copyFrom(data));

        if(users!=null)
            for (User user : users) {
                System.out.print("\n User id added" + user.getId());
                sd.addUserId(user.getId());
        }

        if(channels!=null)
            for (Channel channel : channels)
                sd.addChannelId(channel.getId());

        // The callback is stored before the message goes out so that a confirmation arriving
        // straight after the send can find it.
        if(callbacks!=null && callbacks.length > 0)
            this.calbacks.put(idCounter, callbacks[0]);

        System.out.print("\n req sent " + sd.build().toString());
        // The builder itself is passed on rather than a built message.
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.Notification, sd);
    }

    /**
     *   flavor 1, config
     */

    /**
     * Send notification
     */
    public void sendNotificationAll(String type, HashMap<String, String> config, INotificationCallback ... callbacks) {
        // Neither user ids nor channel ids are set on this request.
        sendNotificationInt(null, null, type, config, null, callbacks);
    }

    /**
     * Send notification
     */
    public void sendNotification(List<User> users, List<Channel> channels, String type, HashMap<String, String> config, INotificationCallback ... callbacks) {

        // At least one non-empty destination list is required, e.g. users empty and channels null
        // throws before any id is used.
        if((users==null || users.isEmpty()) && (channels==null || channels.isEmpty()))
            throw new RuntimeException("sendNotification no destination specified");

        sendNotificationInt(users, channels, type, config, null, callbacks);
    }

    /**
     * Send notification
     */
    public void sendNotification(User user, String type, HashMap<String, String> config, INotificationCallback ... callbacks) {

        // A null user throws instead of falling through to a request with no recipients.
        if(user==null)
            throw new RuntimeException("sendNotification to null user");

        List<User> users = new ArrayList<>();
        users.add(user);
        sendNotificationInt(users, null, type, config, null, callbacks);
    }

    /**
     * Send notification
     */
    public void sendNotification(Channel channel, String type, HashMap<String, String> config, INotificationCallback ... callbacks) {

        if(channel==null)
            throw new RuntimeException("sendNotification to null channel");

        List<Channel> channels = new ArrayList<>();
        channels.add(channel);
        sendNotificationInt(null, channels, type, config, null, callbacks);
    }



    /**
     *   flavor 2, data
     */

    /**
     * Send notification
     */
    public void sendNotificationAll(String type, byte[] data, INotificationCallback ... callbacks) {
        // Same as the config form, but carries bytes and no config pairs.
        sendNotificationInt(null, null, type, null, data, callbacks);
    }

    /**
     * Send notification
     */
    public void sendNotification(List<User> users, List<Channel> channels, String type, byte[] data, INotificationCallback ... callbacks) {

        // Same destination rule as the config form: both lists null or empty throws.
        if((users==null || users.isEmpty()) && (channels==null || channels.isEmpty()))
            throw new RuntimeException("sendNotification no destination specified");

        sendNotificationInt(users, channels, type, null, data, callbacks);
    }

    /**
     * Send notification
     */
    public void sendNotification(User user, String type, @Nullable byte[] data, @Nullable INotificationCallback ... callbacks) {

        if(user==null)
            throw new RuntimeException("sendNotification to null user");

        System.out.println(String.format("DBG sendNotification user %s type=%s", user, type));

        List<User> users = new ArrayList<>();
        users.add(user);
        sendNotificationInt(users, null, type, null, data, callbacks);
    }

    /**
     * Send notification
     */
    public void sendNotification(Channel channel, String type, byte[] data, INotificationCallback ... callbacks) {

        if(channel==null)
            throw new RuntimeException("sendNotification to null channel");

        List<Channel> channels = new ArrayList<>();
        channels.add(channel);
        sendNotificationInt(null, channels, type, null, data, callbacks);
    }


    /**
     * notification received from server
     */
    public void onServerNotificationReceived(String type, HashMap<String, String> config, User actor) {
        // Forwards unchanged to the observer given at construction.
        mObserver.onServerNotificationReceived(type, config, actor);
    }

    /**
     * notification received from server
     */
    public void onServerNotificationReceived(String type, byte[] data, User actor) {
        mObserver.onServerNotificationReceived(type, data, actor);
    }

    public void onServerNotificationSent(long id, List<User> users) {
        // Removing the entry means each callback runs at most once; an unknown or
        // already-confirmed id does nothing.
        INotificationCallback callback = calbacks.remove(id);
        if (callback != null) {
            callback.onNotificationSent(users);
        }
    }

    @Override
    public Set<NorvivexProtocol.MessageType> getHandledMessageTypes() {
        // Only Notification messages are claimed, which is what the cast in handleMessage depends
        // on.
        return new HashSet<>(
                Arrays.asList(
                        NorvivexProtocol.MessageType.Notification
                )
        );
    }

    @Override
    public void handleMessage(NorvivexProtocol.MessageType messageType, MessageLite message) {
        NorvivexProto.Notification notification = (NorvivexProto.Notification) message;

        Log.d(TAG, "[" + notification + "]");

        // When the actor id equals the current user's id, the message is treated as confirmation
        // of this client's own request.
        if (mUserManager.getCurrentUser().getId() == notification.getActor()) {

            // Without an id there is no callback to look up, so the confirmation is ignored.
            if(notification.hasId()) {
                List<User> users = new ArrayList<>();

                // User ids the UserManager cannot resolve are left out, e.g. ids [3, 7] with 7
                // unknown gives a list holding only user 3.
                for (int userId : notification.getUserIdList()){
                    User user = mUserManager.getUser(userId);
                    if (user != null)
                        users.add(user);
                }

                onServerNotificationSent(notification.getId(), users);
            }

        } else {
            // The actor stays null when the field is absent or the user is unknown, and the
            // observer still gets called.
            User actor = null;

            if(notification.hasActor())
                actor = mUserManager.getUser(notification.getActor());

            // The map form is sent when there are pairs or when there is no data, so a
            // notification with neither still arrives as an empty map; with both, the observer is
            // called twice, map first, then bytes.
            if (notification.getConfigCount() > 0 || notification.getData().isEmpty()) {
                HashMap<String, String> hm = new HashMap<>();

                for (NorvivexProto.KeyValue kv : notification.getConfigList()) {
                    // Pairs lacking a key or a value are skipped.
                    if (kv.hasKey() && kv.hasValue())
                        hm.put(kv.getKey(), kv.getValue());
                }

                onServerNotificationReceived(notification.getType(), hm, actor);
            }

            if (!notification.getData().isEmpty()) {
                 onServerNotificationReceived(notification.getType(), notification.getData().toByteArray(), actor);
            }
        }
    }
}
