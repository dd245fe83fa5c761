/*
 * Keeps the service's one ongoing foreground notification in step with the connection state.
 * getInstance creates a shared instance and runs init on every call. init posts a Connecting
 * notification on Android 8+, registers for new-version events and subscribes to the
 * ConnectionManager state stream. Each state, after repeats are dropped and a 200 ms debounce,
 * reaches refreshNotification on the main thread, which cancels, rebuilds or starts a reconnect
 * countdown for the same notification id. release undoes the registration and subscription and
 * stops the service; mState, mNewVersion and the cached manager are shared by these paths.
 */
package com.norvivex.flex.service.connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexService;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.ConnectionUtils;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.version.IVersionObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ConnectionNotification implements IVersionObserver {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    public static volatile ConnectionNotification mInstance = null;
    public static final String NORVIVEX_CHANNEL_ID = "norvivex"; // oreo
    /**
     * Every post, foreground start and cancel uses this id, so each update replaces the previous
     * notification instead of adding one.
     */
    public static final int NOTIFICATION_ID = 5;
    public static final String CHANNEL_GROUP_SC_ID = "norvivex_sc";
    public static final String CHANNEL_GROUP_LWP_ID = "norvivex_lwp";
    public static final String CHANNEL_GROUP_YA_ID = "norvivex_ya";
    public static final String CHANNEL_GROUP_EMERGENCY_ID = "norvivex_emergency";
    public static final String CHANNEL_GROUP_DISPATCHER_ID = "norvivex_dispatcher";
    public Context mCtx;
    public NorvivexService mService;
    public NotificationManager mNotifyManager;
    /**
     * Last state delivered by the stream, reused when a new version is announced so the
     * notification can be redrawn without a fresh state.
     */
    public IConnectionState mState;
    public SharedPreferences preferences;
    /**
     * Subscription to the connection state stream; disposed only in release.
     */
    public Disposable connectDisposable;
    /**
     * Live countdown for the WaitingReconnect state; refreshNotification disposes it before
     * drawing, so at most one countdown updates the notification.
     */
    public Disposable reconnectDisposable;
    /**
     * When true, onSynchronized adds an update action; init resets it to false.
     */
    public boolean mNewVersion;
    public Intent mDisconnect;
    public Intent mUpdate;
    public Intent mMainActivity;

    public static ConnectionNotification getInstance(Context ctx, NorvivexService service) {
        ConnectionNotification localInstance = mInstance;
        if (localInstance == null) {
            synchronized (ConnectionNotification.class) {
                localInstance = mInstance;
                if (localInstance == null) {
                    mInstance = localInstance = new ConnectionNotification();
                }
            }
        }
        // init runs even when the instance already exists, so the context, service, intents and
        // subscription are replaced on each call.
        localInstance.init(ctx, service);
        return localInstance;
    }

    private synchronized void init(Context ctx, NorvivexService service) {
        mService = service;
        mCtx = ctx;

        // The disconnect and update intents target the service itself with custom actions; each is
        // later wrapped in a PendingIntent with request code 0 and no flags.
        mDisconnect = new Intent(mCtx, NorvivexService.class);
        mDisconnect.setAction("tasstaclient.action.DISCONNECT");

        mUpdate = new Intent(mCtx, NorvivexService.class);
        mUpdate.setAction("tasstaclient.action.UPDATE");

        mMainActivity = new Intent(mCtx, MainDrawerActivity.class);
        mMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mMainActivity.setAction("android.intent.action.MAIN");
        mMainActivity.addCategory("android.intent.category.LAUNCHER");

        mNewVersion = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);

        // Must run before the stream subscription, so the service is in the foreground before the
        // first debounced state arrives at least 200 ms later.
        showDefaultNotification();

        ServiceManagers.registerObserver(this);
        // distinctUntilChanged drops a state equal to the previous one, and debounce keeps only
        // the last state of any burst that settles for 200 ms.
        connectDisposable = ServiceManagers.get(ConnectionManager.class).getConnectionStateObservable()
                .distinctUntilChanged()
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshNotification, Throwable::printStackTrace);
    }

    @Override
    public void newVersionAvailable() {
        mNewVersion = true;
        // If no state has arrived yet, mState is null and this call cancels the notification
        // rather than showing the update action.
        refreshNotification(mState);
    }

    private void refreshNotification(IConnectionState state) {
        mState = state;
        // Stopped first so a countdown started for an earlier WaitingReconnect state cannot
        // overwrite the notification built below.
        stopReconnectProgress();
        // A null state comes from release; Logout and Dissconnected also remove the notification.
        if (mCtx == null || state == null || IConnectionState.State.Logout.equals(state.getState()) || IConnectionState.State.Dissconnected.equals(state.getState())) {
            getNotificationManager().cancel(NOTIFICATION_ID);
            // Dropping the cached manager makes the next getNotificationManager call fetch it
            // again from the current context.
            mNotifyManager = null;
        } else {
            // The port is stored as text; "65000" is the default, and a value that fails to parse,
            // such as "abc", is shown as port 0.
            String textPort = preferences.getString("port", "65000");
            String textServer = preferences.getString("server", "");
            int port;
            try {
                port = Integer.parseInt(textPort);
            } catch (Exception ex) {
                ex.printStackTrace();
                port = 0;
            }
            Log.i("ReconnectLoop", "this=" + this + "ConnectionNotification refreshNotification: " + state.getState());
            // Any state not listed here leaves the current notification as it is.
            switch (state.getState()) {
                case Connecting:
                case Connected:
                case Synchronised:
                    // Connecting and Connected share the server text with Synchronised; only
                    // Synchronised also gets a tap action in onSynchronized.
                    onSynchronized(state.getState(), port, textServer);
                    break;
                case WaitingReconnect:
                    // The builder is only posted by the countdown ticks, so this notification
                    // first appears one second after the state arrives.
                    NotificationCompat.Builder builder = getBuilder(mCtx, state.getState())
                            .setContentText(mCtx.getString(ConnectionUtils.getReasonShortResId(state.getReason())))
                            .addAction(R.drawable.ic_notif_logout, mCtx.getString(R.string.notification_action_disconnect),
                                    PendingIntent.getService(mCtx, 0, mDisconnect, 0));
                    // The long reason text is formatted once here and still contains a placeholder
                    // that each tick fills with the seconds left.
                    startReconnectProgress(String.format(mCtx.getString(R.string.notification_main_text_reconnect), mCtx.getString(ConnectionUtils.getReasonResId(state.getReason())))
                            , builder, state.getReconnect()
                    );
                    break;
            }
        }
    }

    private void showDefaultNotification() {
        if (mCtx == null) return;
        // Below Android 8 nothing is posted here; the first notification then comes from the state
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String textPort = preferences.getString("port", "65000");
            String textServer = preferences.getString("server", "");
            int port;
            try {
                port = Integer.parseInt(textPort);
            } catch (Exception ex) {
                ex.printStackTrace();
                port = 0;
            }
            NotificationCompat.Builder builder = getBuilder(mCtx, IConnectionState.State.Connecting
            ).setContentText(String.format(mCtx.getString(R.string.notification_main_text_server), textServer, port)
            ).addAction(R.drawable.ic_notif_logout, mCtx.getString(R.string.notification_action_disconnect),
                    PendingIntent.getService(mCtx, 0, mDisconnect, 0));
            builder.setChannelId(NORVIVEX_CHANNEL_ID);
            // The channel is created before building, because on Android 8+ a notification posted
            // to a channel that does not exist yet is not shown.
            createNotificationChannel();
            // A NullPointerException while building or posting is logged and swallowed, so init
            // still goes on to subscribe.
            try {
                Notification notification = builder.build();
                mService.startForeground(NOTIFICATION_ID, notification);
                getNotificationManager().notify(NOTIFICATION_ID, notification);
            } catch (NullPointerException ex) {
                Log.i("ReconnectLoop", "ConnectionNotification onSynchronized exception: " + ex.getMessage());
                ex.printStackTrace();
            }
            // Creating a channel with an id that already exists does not create a second channel.
            createNotificationChannel();
        }
    }

    /**
     * The mCtx check makes a second release a no-op, because mCtx is set to null at the end.
     */
    public synchronized void release() {
        if (mCtx == null) return;
        ServiceManagers.unregisterObserver(this);
        // Cancels the notification and stops any countdown; it runs while mCtx is still set
        // because fetching the manager needs the context.
        refreshNotification(null);
        if (connectDisposable != null) {
            connectDisposable.dispose();
            connectDisposable = null;
        }
        // Passing true also removes the foreground notification before the service stops itself.
        mService.stopForeground(true);
        mService.stopSelf();
        mCtx = null;
    }

    /**
     * Each call rebuilds the notification from scratch and calls startForeground again, so the
     * service stays in the foreground with the new content.
     */
    private void onSynchronized(IConnectionState.State state, int port, String textServer) {
        if (mCtx == null) return;
        NotificationCompat.Builder builder = getBuilder(mCtx, state
        ).setContentText(String.format(mCtx.getString(R.string.notification_main_text_server), textServer, port)
        ).addAction(R.drawable.ic_notif_logout, mCtx.getString(R.string.notification_action_disconnect),
                PendingIntent.getService(mCtx, 0, mDisconnect, 0));
        // The update action appears only after newVersionAvailable has set the flag.
        if (mNewVersion) {
            builder.addAction(R.drawable.ic_notif_upgrade_inactive, mCtx.getString(R.string.notification_action_update),
                    PendingIntent.getService(mCtx, 0, mUpdate, 0));
        }
        // Tapping opens the main activity only in the Synchronised state; in Connecting and
        // Connected the notification has no tap action.
        if (state == IConnectionState.State.Synchronised) {
            builder.setContentIntent(PendingIntent.getActivity(mCtx, 0, mMainActivity, 0));
        }
        builder.setChannelId(NORVIVEX_CHANNEL_ID);
        try {
            Notification notification = builder.build();
            mService.startForeground(NOTIFICATION_ID, notification);
            getNotificationManager().notify(NOTIFICATION_ID, notification);
        } catch (NullPointerException ex) {
            Log.i("ReconnectLoop", "ConnectionNotification onSynchronized exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        // Created after posting, so on Android 8+ this relies on the channel made by
        // showDefaultNotification during init.
        createNotificationChannel();
    }

    /**
     * Does nothing below Android 8, where notifications have no channels.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    NORVIVEX_CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(serviceChannel);
        }
    }

    private NotificationCompat.Builder getBuilder(Context ctx, IConnectionState.State state) {
        boolean local = Boolean.valueOf(preferences.getBoolean("local", false));
        // When the "local" preference is true, the title shows the local-group text for every
        // state instead of the state's own text.
        int stateId = local ? R.string.connected_to_local_group : ConnectionUtils.getStateResId(state);
        String stateText = ctx.getString(stateId);
        return new NotificationCompat.Builder(ctx, NORVIVEX_CHANNEL_ID
        ).setSmallIcon(R.drawable.ic_stat
        ).setPriority(NotificationCompat.PRIORITY_DEFAULT
        ).setOngoing(true
        ).setVisibility(NotificationCompat.VISIBILITY_PUBLIC
        ).setContentTitle(String.format(mCtx.getString(R.string.notification_main_title), mCtx.getString(R.string.app_name), stateText));
    }

    private NotificationManager getNotificationManager() {
        // Cached until refreshNotification clears it; Android 8+ uses the typed lookup, older
        // versions the lookup by service name.
        if(mNotifyManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotifyManager = mCtx.getSystemService(NotificationManager.class);
            } else {
                mNotifyManager =
                        (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return mNotifyManager;
    }

    /**
     * Safe to call with no countdown running; the field is cleared so a later call does nothing.
     */
    private void stopReconnectProgress() {
        if(reconnectDisposable != null) {
            reconnectDisposable.dispose();
            reconnectDisposable = null;
        }
    }

    /**
     * Counts down once a second until the reconnect time, unless the next state change disposes
     * it first. Example: a reconnect 10 s away gives seconds=10; the first tick (t=0) shows 10
     * left with progress 1 of 10, and t=9 shows 1 left with progress 10 of 10.
     */
    private void startReconnectProgress(String textReconnect, NotificationCompat.Builder builder, Date reconnect) {
        long reconnectDate = reconnect.getTime();
        long currentDate = new Date().getTime();
        // Integer division truncates, so a reconnect 10.9 s away gives 10; Math.abs means a time
        // already 3 s past still gives 3 ticks, and a difference under one second gives 0 ticks
        // and no notification update.
        int seconds = (int) Math.abs((currentDate-reconnectDate) / 1000L);

        // interval emits its first value one second after subscribing, and take stops it after the
        // given number of ticks.
        reconnectDisposable = Observable
            .interval(1, TimeUnit.SECONDS)
            .take(seconds)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(t -> {
                // The same builder is changed on every tick, so only the style and progress differ
                // between posts.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(textReconnect, (long) (seconds - t)))
                ).setProgress(seconds, t.intValue() + 1, false);
                // Posts under the shared id, replacing the previous tick's notification.
                getNotificationManager().notify(NOTIFICATION_ID, builder.build());
            }, Throwable::printStackTrace);
    }

}
