package com.norvivex.flex.features.fdx_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IUsersSource;
import com.norvivex.flex.features.UserListCheckMode;
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachineImpl;
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature;
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallActivity;
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallDialogIn;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;
import com.norvivex.flex.service.managers.sip.SipManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Full-duplex calls of alice (the app on the PTT stand-in) with bob (a plain protocol client): the call rides on
 * Notification messages, a temporary channel alice creates and the UserState moves into it.
 */
public class FdxCallJobsTest extends LoggedInAppTest {

    private CallPeer bob;
    /** bob's app pings its calls every second, as the app does (a call without pings ends). */
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();

    @Before
    public void bobLogsIn() throws Exception {
        bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> users().getUser(bob.userId) != null && users().getUser(bob.userId).isOnline());
        int alice = alice();
        pinger.scheduleAtFixedRate(() -> {
            try {
                tell("FDX_NORVIVEX_CALL_PING", alice);
            } catch (IOException ignored) {
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @After
    public void bobLeaves() throws Exception {
        pinger.shutdownNow();
        bob.close();
    }

    /** bob's notification to alice (the pinger sends too). */
    private void tell(String type, int alice) throws IOException {
        synchronized (bob) {
            bob.notify(type, alice);
        }
    }

    /** Reads the peer's frames on a thread of its own while the app's main looper runs (where the app sends them). */
    private static <T> T off(java.util.concurrent.Callable<T> read) throws Exception {
        java.util.concurrent.FutureTask<T> f = new java.util.concurrent.FutureTask<>(read);
        new Thread(f).start();
        await(f::isDone);
        return f.get();
    }

    private static UserManager users() {
        return ServiceManagers.get(UserManager.class);
    }

    private static FdxCallFeature feature() {
        return ServiceManagers.get(FeatureManager.class).getFeature(FdxCallFeature.class);
    }

    private static Object state() {
        return ServiceManagers.get(SipManager.class).currentState();
    }

    private int alice() {
        return users().getCurrentUser().getId();
    }

    /** The next screen the app starts, of the class. */
    private Intent started(Class<?> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** alice selects bob in the user list (FDX mode) and calls; bob rings and accepts; the call starts. */
    private FdxCallActivity callStarted() throws Exception {
        User user = users().getUser(bob.userId);
        IUsersSource selection = new IUsersSource() {
            @Override
            public List<User> getUsersFilter() {
                return Collections.singletonList(user);
            }

            @Override
            public UserListCheckMode getUsersCheckMode() {
                return UserListCheckMode.FDX_CALL;
            }
        };
        IAction call = feature().getActions(selection).get(0);
        assertEquals(R.string.action_user_fdx_group_call, call.getTitle());
        call.fire(app);

        off(() -> bob.readNotification("FDX_NORVIVEX_INCOMING_CALL"));
        tell("FDX_NORVIVEX_OUTGOING_RINGING", alice());
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionOutgoingRinging);
        off(() -> bob.readNotification("FDX_NORVIVEX_CALL_PING"));
        tell("FDX_NORVIVEX_CALL_START", alice());

        // alice makes the call's temporary channel and moves both into it
        NorvivexProto.ChannelState made = NorvivexProto.ChannelState.parseFrom(off(() -> bob.readUntil(CallPeer.CHANNEL_STATE)));
        assertTrue(made.getName().startsWith("fdx call #"));
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionStarted);
        await(() -> users().getUser(bob.userId).getChannel().getId() == made.getChannelId());

        return Robolectric.buildActivity(FdxCallActivity.class, started(FdxCallActivity.class)).setup().get();
    }

    @Test
    public void callWithSelectedUserIsTalkedInAndEnded() throws Exception {
        FdxCallActivity screen = callStarted();

        // alice talks in the call's channel
        ptt().requestPtt(true, 0);
        awaitTalking();
        int me = users().getCurrentUser().getSession();
        off(() -> {
            while (NorvivexProto.PttUpdate.parseFrom(bob.readUntil(CallPeer.PTT_UPDATE)).getGrantedSession() != me) {
            }
            return null;
        });
        ptt().requestPtt(false, 0);
        awaitReleased();

        screen.findViewById(R.id.btnCancel).performClick();
        off(() -> bob.readNotification("FDX_NORVIVEX_PTT_OFF"));
        off(() -> bob.readNotification("FDX_NORVIVEX_CALL_STOP"));
        await(() -> !(state() instanceof FdxCallStateMachineImpl.SessionStarted));
        await(screen::isFinishing);
    }

    /** On the main screen, bob's call rings in the call dialog the app brings to the front. */
    private View incomingDialog() throws Exception {
        Robolectric.buildActivity(MainDrawerActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        tell("FDX_NORVIVEX_INCOMING_CALL", alice());
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging);
        off(() -> bob.readNotification("FDX_NORVIVEX_OUTGOING_RINGING"));
        FlexDialogActivity dialogs = Robolectric.buildActivity(FlexDialogActivity.class, started(FlexDialogActivity.class))
                .setup().get();
        idle();
        return dialogs.getSupportFragmentManager().findFragmentByTag("FdxCallDialogIn").getView();
    }

    @Test
    public void incomingCallRingsAndIsRejected() throws Exception {
        incomingDialog().findViewById(R.id.btnReject).performClick();
        off(() -> bob.readNotification("FDX_NORVIVEX_CALL_STOP"));
        await(() -> !(state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging));
    }

    @Test
    public void connectionStateChangeLeavesTheRingingCall() throws Exception {
        incomingDialog();
        feature().onConnectionStateChanged(ServiceManagers.get(ConnectionManager.class).getConnectionState());
        idle();
        assertTrue(ServiceManagers.get(IFlexDialogManager.class).showingDialog(FdxCallDialogIn.class));
    }

    @Test
    public void incomingCallIsAccepted() throws Exception {
        incomingDialog().findViewById(R.id.btnAccept).performClick();
        off(() -> bob.readNotification("FDX_NORVIVEX_CALL_START"));
        assertTrue(state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging);

        // bob's app makes the call's temporary channel and moves alice and bob into it: the call starts
        String call = "{\"userIdsToAdd\":[" + bob.userId + "," + alice() + "],\"callId\":\"1\",\"channelName\":\"fdx call #1\","
                + "\"channelId\":0,\"parentChannelId\":0,\"creatorId\":" + bob.userId + ",\"timeout\":30,\"noPtt\":false,\"direct\":false}";
        synchronized (bob) {
            bob.send(CallPeer.CHANNEL_STATE, NorvivexProto.ChannelState.newBuilder().setTemporary(true).setParent(0)
                    .setName("fdx call #1").addConfig(NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config")
                            .setValue(call)).build());
        }
        int channel = NorvivexProto.ChannelState.parseFrom(off(() -> bob.readUntil(CallPeer.CHANNEL_STATE))).getChannelId();
        int me = users().getCurrentUser().getSession();
        synchronized (bob) {
            bob.send(CallPeer.USER_STATE, NorvivexProto.UserState.newBuilder().setSession(me).setChannelId(channel).build());
            bob.send(CallPeer.USER_STATE, NorvivexProto.UserState.newBuilder().setSession(bob.session).setChannelId(channel).build());
        }
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionStarted);
        assertEquals(channel, users().getCurrentUser().getChannel().getId());
    }

    @Test
    public void gsmCallEndsTheStartedCall() throws Exception {
        callStarted();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        off(() -> bob.readNotification("FDX_NORVIVEX_CALL_STOP"));
        await(() -> !(state() instanceof FdxCallStateMachineImpl.SessionStarted));
    }
}
