/*
 * Turns the app's connection, user, channel, feature and emergency callbacks into Android
 * broadcasts for outside listeners. A lazily created shared instance holds the context. Connection
 * changes send status broadcasts, and reaching Dissconnected or Logout tears the instance down: it
 * clears the shared reference, unregisters itself and the receiver, and stops the call and
 * emergency subscriptions. User and channel callbacks pass through mFilter before a list-contacts
 * broadcast. While the emergency feature is enabled, gateway events raise alarms, and a 3-second
 * poll drops events whose user has no emergency channel, sending alarm=false once none remain.
 */
package com.norvivex.flex.service.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData;
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.individual_call.IndividualCallFeature;
import com.norvivex.flex.features.individual_call.model.IndividualCallObject;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.chanel.IChannelObserver;
import com.norvivex.flex.service.managers.connection.ConnectionUtils;
import com.norvivex.flex.service.managers.connection.IConnectionObserver;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper;
import com.norvivex.flex.service.managers.feature.IFeaturesObserver;
import com.norvivex.flex.service.managers.user.IUserObserver;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.RxTracer;
import com.norvivex.flex.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ServiceStatusObserver implements IConnectionObserver,
        IFeaturesObserver,
        IUserObserver,
        IChannelObserver {

    public static final String TAG = "ServiceStatusObserver";
    /**
     * Status broadcast for the connection and the current user's identity; the EXTRA keys up to
     * EXTRA_API_MYGROUP are its extras.
     */
    public static final String ACTION_API_STATUS = "com.norvivex.api.status";
    public static final String EXTRA_API_CONNECTED = "connected";
    public static final String EXTRA_API_CONNECTION_STATE = "connection_state";
    public static final String EXTRA_API_STATE_REASON = "connection_state_reason";
    public static final String EXTRA_API_STATE_REASON_DESCRIPTION = "cs_reason_description";
    public static final String EXTRA_API_MYALIAS = "myalias";
    public static final String EXTRA_API_MYNAME = "myname";
    public static final String EXTRA_API_MYID = "myid";
    public static final String EXTRA_API_MYGROUP = "mygroup";

    /**
     * Sent once per changed user or channel, with EXTRA_API_REMOVED telling removal apart from add
     * or update.
     */
    public static final String ACTION_API_LISTCONTACTS_STATUS = "com.norvivex.api.listcontacts.status";
    public static final String EXTRA_API_REMOVED = "removed";

    /**
     * Call broadcast; EXTRA_API_CALL is false on end, and the other call extras are set only while
     * a call is active.
     */
    public static final String ACTION_API_CALL = "com.norvivex.api.call";
    public static final String EXTRA_API_CALL = "call";
    public static final String EXTRA_API_DIRECTION = "direction";
    public static final String EXTRA_API_NAME = "name";
    public static final String EXTRA_API_ID = "id";
    public static final String EXTRA_API_GROUP = "group";
    public static final String EXTRA_API_DIRECTCALL = "direct.call";
    /**
     * Man-down carries no extras, while the alarm broadcast carries the EXTRA_API_ALARM boolean.
     */
    public static final String ACTION_API_MANDOWN = "com.norvivex.api.mandown";
    public static final String ACTION_API_ALARM = "com.norvivex.api.alarm";
    public static final String EXTRA_API_ALARM = "alarm";


    /**
     * Individual-call state subscription, replaced on each IndividualCallFeature change and
     * disposed on disconnect or logout.
     */
    public Disposable callStateDisposable;

    /**
     * Reset to null on teardown, so the next getSingleton builds a fresh instance with the context
     * it is given.
     */
    public static ServiceStatusObserver observer;
    public final Context mCtx;

    /**
     * Holds every emergency subscription, including the poll; clear() is used rather than
     * dispose() so it can be reused after a reset.
     */
    public CompositeDisposable emergencyDisposable = new CompositeDisposable();

    /**
     * Null or disposed means no poll is running, so the next gateway event starts one.
     */
    public Disposable emergencyIntervalDisposable;
    /**
     * Gateway emergency events still treated as active; the poll prunes it, and the poll stops
     * once it is empty.
     */
    public CopyOnWriteArrayList<EmergencyEventData> emergencyEvents = new CopyOnWriteArrayList<>();
    /**
     * Scratch list refilled on each prune and then copied into emergencyEvents.
     */
    public List<EmergencyEventData> buffer = new CopyOnWriteArrayList<>();

    public GatewayHelper gatewayHelper = new GatewayHelper();

    /**
     * Looked up once in the constructor; the status methods skip identity extras when it is null.
     */
    public UserManager userManager;

    public ServiceStatusObserver(Context ctx) {
        mCtx = ctx;
        userManager = ServiceManagers.get(UserManager.class);
    }

    /**
     * Decides which user and channel changes get broadcast; it is re-initialised on each
     * transition to Synchronised.
     */
    public final UserChannelFilter mFilter = new UserChannelFilter();

    /**
     * Double-checked creation; ctx is used only when a new instance is built, and later calls
     * ignore it.
     */
    public static ServiceStatusObserver getSingleton(Context ctx) {
        if (observer == null) {
            synchronized (ServiceStatusObserver.class) {
                if (observer == null) {
                    observer = new ServiceStatusObserver(ctx);
                }
            }
        }
        return observer;
    }

    @Override
    public void onConnectionStateChanged(IConnectionState connectionState) {
        Intent intent = new Intent();
        intent.setAction(ACTION_API_STATUS);

        // Connected is true only in Synchronised; state and reason are sent as enum ordinals, so
        // receivers depend on the enum order.
        intent.putExtra(EXTRA_API_CONNECTED, connectionState.getState() == IConnectionState.State.Synchronised);
        intent.putExtra(EXTRA_API_CONNECTION_STATE, connectionState.getState().ordinal());
        intent.putExtra(EXTRA_API_STATE_REASON, connectionState.getReason().ordinal());
        intent.putExtra("usealias", User.useAlias);

        // A non-NoReason reason gets a localized description; NoReason gets an empty string, so
        // the extra is always present.
        if (connectionState.getReason() != IConnectionState.Reason.NoReason) {
            intent.putExtra(EXTRA_API_STATE_REASON_DESCRIPTION, mCtx.getString(ConnectionUtils.getReasonResId(connectionState.getReason())));
        }
        else {
            intent.putExtra(EXTRA_API_STATE_REASON_DESCRIPTION, "");
        }

        // Identity extras are added only when synchronised with a user manager, and the group only
        // when the current user has a channel.
        if (connectionState.getState() == IConnectionState.State.Synchronised && userManager != null) {
            User user = userManager.getCurrentUser();
            intent.putExtra(EXTRA_API_MYALIAS, user.getName());
            intent.putExtra(EXTRA_API_MYNAME, user.getRealName());
            intent.putExtra(EXTRA_API_MYID, user.getId());
            if (user.getChannel() != null) {
                intent.putExtra(EXTRA_API_MYGROUP, user.getChannel().getId());
            }
            // Re-initialising here comes before any user or channel callbacks that follow the new
            // synchronisation.
            mFilter.init();
        }

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);

        // Teardown runs after the final status broadcast has been sent.
        if(connectionState.getState() == IConnectionState.State.Dissconnected
                || connectionState.getState() == IConnectionState.State.Logout) {

            observer = null;
            ServiceManagers.unregisterObserver(this);
            NorvivexApiReceiver.unregisterReceiver(mCtx);
            if (callStateDisposable != null && !callStateDisposable.isDisposed())
                callStateDisposable.dispose();
            // Stops the feature stream, gateway stream and poll together; nulling the interval
            // lets a later gateway event start a new poll.
            emergencyDisposable.clear();
            emergencyIntervalDisposable = null;
            gatewayHelper.pause();
        }
    }

    @Override
    public void onUserUpdate(User user) {
        // false marks a non-removal; a user the filter rejects produces no broadcast.
        if (!mFilter.shuldUpdate(user, false)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_API_LISTCONTACTS_STATUS);
        intent.putExtra(EXTRA_API_REMOVED, false);
        NorvivexApiReceiver.fillUser(intent, user);

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);
    }

    /**
     * Sends exactly what onUserUpdate sends, so receivers cannot tell an add from an update.
     */
    @Override
    public void onUserAdd(User user) {
        if (!mFilter.shuldUpdate(user, false)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_API_LISTCONTACTS_STATUS);
        intent.putExtra(EXTRA_API_REMOVED, false);
        NorvivexApiReceiver.fillUser(intent, user);

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);
    }

    @Override
    public void onUserRemove(User user) {
        // true is passed both to the filter and as EXTRA_API_REMOVED.
        if (!mFilter.shuldUpdate(user, true)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_API_LISTCONTACTS_STATUS);
        intent.putExtra(EXTRA_API_REMOVED, true);
        NorvivexApiReceiver.fillUser(intent, user);

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);
    }

    @Override
    public void onCurrentUserUpdate() {
        // Reuses ACTION_API_STATUS but sends only identity extras, with no connected or state
        // extras, so receivers must allow for the missing ones.
        if (userManager != null) {
            User user = userManager.getCurrentUser();
            Intent intent = new Intent();
            intent.setAction(ACTION_API_STATUS);
            intent.putExtra(EXTRA_API_MYALIAS, user.getName());
            intent.putExtra(EXTRA_API_MYNAME, user.getRealName());
            intent.putExtra(EXTRA_API_MYID, user.getId());
            if (user.getChannel() != null) {
                intent.putExtra(EXTRA_API_MYGROUP, user.getChannel().getId());
            }

            Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
            mCtx.sendBroadcast(intent);
        }
    }

    @Override
    public void onListUpdated() {
    }

    @Override
    public void onFeatureChanged(IFeature feature, boolean enabled) {
        // The old call subscription is disposed first so that at most one is live, and a new one
        // is made only when the feature is enabled.
        if (feature instanceof IndividualCallFeature) {
            Log.w(TAG, "Feature IndividualCallFeature changed " + enabled);

            if(callStateDisposable != null && !callStateDisposable.isDisposed())
                callStateDisposable.dispose();

            if(enabled) {

                callStateDisposable = ((IndividualCallFeature) feature)
                        .getCallState()
                        .subscribe(this::updateCallState);
            }
        }
        else if (feature instanceof EmergencyCallFeature) {
            // All emergency subscriptions and the poll are reset before resubscribing, so toggling
            // the feature does not duplicate streams.
            emergencyDisposable.clear();
            emergencyIntervalDisposable = null;
            gatewayHelper.pause();
            Log.w(TAG, "feature instanceof LoneWorkerFeature " + enabled);
            if (enabled) {
                emergencyDisposable.add(((EmergencyCallFeature) feature).getEmergencyEventsObservable()
                        .doOnNext(state -> onEmergencyStateChanged(state.first, state.first && state.second == EmergencyEventType.MANDOWN))
                        .compose(RxTracer.log(TAG, "onFeatureChanged"))
                        .subscribe());

                // On any error the gateway stream is resubscribed after 5 seconds, with no retry
                // limit.
                emergencyDisposable.add(gatewayHelper.emergencyEvents()
                        .retryWhen(attempts -> attempts.flatMap(throwable -> Observable.timer(5, TimeUnit.SECONDS)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(emergencyEvent -> {
                            // Each gateway event raises an alarm or man-down at once and is then
                            // recorded for pruning.
                            onEmergencyStateChanged(true, emergencyEvent.getType() == EmergencyEventType.MANDOWN);
                            emergencyEvents.add(emergencyEvent);
                            // Only one poll runs at a time; takeUntil completes it after the tick
                            // that leaves the list empty, and that completion marks it disposed.
                            if (emergencyIntervalDisposable == null || emergencyIntervalDisposable.isDisposed()) {
                                // Example: an event for user 7 arrives at t=0; at t=3 no emergency
                                // channel has user 7, the list empties, alarm=false is sent and
                                // the poll ends.
                                emergencyIntervalDisposable = Observable.interval(3L, TimeUnit.SECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .takeUntil((Long interval) -> emergencyEvents.isEmpty())
                                        .subscribe(interval -> releaseEmergencyNotInChannelList(emergencyEvent));

                                // Added to the composite so that a feature change or teardown
                                // stops it.
                                emergencyDisposable.add(emergencyIntervalDisposable);
                            }
                        })
                        .subscribe());
            }
        }
    }

    /**
     * Keeps only the events whose user id equals getEmergencyUserId of some emergency channel;
     * with no ChannelManager the list is empty and every event is dropped.
     */
    private void releaseEmergencyNotInChannelList(EmergencyEventData emergencyEvent) {
        ChannelManager channelManager = ServiceManagers.get(ChannelManager.class);
        List<Channel> channels = channelManager != null ? channelManager.getChannels() : new ArrayList();

        buffer.clear();
        for (Channel channel : channels) {
            if (channel.isEmergency()) {
                for (EmergencyEventData data : emergencyEvents) {
                    // An event that matches two emergency channels is kept twice.
                    if (data != null && ((channel.getEmergencyUserId() == data.getUserId())))
                        buffer.add(data);
                }
            }
        }

        // Contents are swapped in place so that the running poll's takeUntil sees the pruned list.
        emergencyEvents.clear();
        emergencyEvents.addAll(buffer);

        // alarm=false is sent only when the prune leaves nothing, never because a single event was
        // dropped.
        if (emergencyEvents.isEmpty()) {
            onEmergencyStateChanged(false, false);
        }
    }


    @Override
    public void onCurrentChannelUpdate() {
    }

    @Override
    public void onChannelUpdate(Channel channel) {
        // Channels go through the same filter as users, with the same removed flag.
        if (!mFilter.shuldUpdate(channel, false)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_API_LISTCONTACTS_STATUS);
        intent.putExtra(EXTRA_API_REMOVED, false);
        NorvivexApiReceiver.fillChannel(intent, channel);

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);
    }

    @Override
    public void onChannelAdd(Channel channel) {
        if (!mFilter.shuldUpdate(channel, false)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_API_LISTCONTACTS_STATUS);
        intent.putExtra(EXTRA_API_REMOVED, false);
        NorvivexApiReceiver.fillChannel(intent, channel);

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);

    }

    @Override
    public void onChannelRemove(Channel channel) {
        if (!mFilter.shuldUpdate(channel, true)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_API_LISTCONTACTS_STATUS);
        intent.putExtra(EXTRA_API_REMOVED, true);
        NorvivexApiReceiver.fillChannel(intent, channel);

        Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
        mCtx.sendBroadcast(intent);
    }

    /**
     * ENDED always broadcasts call=false; any other state broadcasts only inside
     * FeatureHelper.use, and only when a current call with a user exists.
     */
    private void updateCallState(IndividualCallObject.CallState callState) {
        Intent intent = new Intent();
        intent.setAction(ACTION_API_CALL);
        if (callState == IndividualCallObject.CallState.ENDED) {
            intent.putExtra(EXTRA_API_CALL, false);

            Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
            mCtx.sendBroadcast(intent);
        } else {
            intent.putExtra(EXTRA_API_CALL, true);
            new FeatureHelper<>(IndividualCallFeature.class).use(feature -> {
                IndividualCallObject callObject = feature.getManager().getCall();
                if (callObject != null && callObject.getUser() != null) {
                    User callUser = callObject.getUser();
                    intent.putExtra(EXTRA_API_DIRECTCALL, callObject.isDirectCall());
                    intent.putExtra(EXTRA_API_NAME, callUser.getRealName());
                    intent.putExtra(EXTRA_API_ID, callUser.getId());
                    if (callUser.getChannel() != null) {
                        intent.putExtra(EXTRA_API_GROUP, callUser.getChannel().getId());
                    }
                    // true means incoming; any other direction gives false.
                    intent.putExtra(EXTRA_API_DIRECTION, callObject.getDirection() == IndividualCallObject.CallDirection.INCOMING);

                    Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
                    mCtx.sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * @param emergency whether the emergency is active
     * @param manDown   is it ManDown or Emergency event
     */
    private void onEmergencyStateChanged(final boolean emergency, final boolean manDown) {
        // Logged at error level on every call, whatever the values.
        Log.e(TAG, "onEmergencyStateChanged() called with: emergency = [" + emergency + "], manDown = [" + manDown + "]");
        // A man-down event sends only the man-down broadcast, so the alarm extra is not sent for
        // it.
        if (manDown) {
            Intent intent = new Intent(ACTION_API_MANDOWN);
            Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
            mCtx.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(ACTION_API_ALARM);
            intent.putExtra(EXTRA_API_ALARM, emergency);
            Log.d(TAG, "sendBroadcast " + Utils.logIntent(intent));
            mCtx.sendBroadcast(intent);
        }
    }
}
