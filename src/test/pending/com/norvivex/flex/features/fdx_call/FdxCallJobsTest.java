package com.norvivex.flex.features.fdx_call;

// PENDING: moves to src/test/java when the app core knot (NorvivexService, ServiceManagersImpl, FeatureManager with
// FeaturesConfig, ChannelManager) compiles; see /work/notes/issue-11.md. Not compiled or run yet.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IUsersSource;
import com.norvivex.flex.features.UserListCheckMode;
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachineImpl;
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature;
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallActivity;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.sip.SipManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

/**
 * Full-duplex calls of alice (the app on the PTT stand-in) with bob (a plain protocol client): the call rides on
 * Notification messages, a temporary channel alice creates and the UserState moves into it.
 */
public class FdxCallJobsTest extends LoggedInAppTest {

    private CallPeer bob;

    @Before
    public void bobLogsIn() throws Exception {
        bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> users().getUser(bob.userId) != null && users().getUser(bob.userId).isOnline());
    }

    @After
    public void bobLeaves() throws Exception {
        bob.close();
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

        bob.readNotification("FDX_NORVIVEX_INCOMING_CALL");
        bob.notify("FDX_NORVIVEX_OUTGOING_RINGING", alice());
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionOutgoingRinging);
        bob.readNotification("FDX_NORVIVEX_CALL_PING");
        bob.notify("FDX_NORVIVEX_CALL_START", alice());

        // alice makes the call's temporary channel and moves both into it
        NorvivexProto.ChannelState made = NorvivexProto.ChannelState.parseFrom(bob.readUntil(CallPeer.CHANNEL_STATE));
        assertTrue(made.getName().startsWith("fdx call #"));
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionStarted);
        assertEquals(made.getChannelId(), users().getUser(bob.userId).getChannel().getId());

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(FdxCallActivity.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(FdxCallActivity.class, screen).setup().get();
    }

    @Test
    public void callWithSelectedUserIsTalkedInAndEnded() throws Exception {
        FdxCallActivity screen = callStarted();

        ptt().requestPtt(true, 0);
        awaitTalking();
        bob.readNotification("FDX_NORVIVEX_PTT_ON");
        ptt().requestPtt(false, 0);
        bob.readNotification("FDX_NORVIVEX_PTT_OFF");

        screen.findViewById(R.id.btnCancel).performClick();
        bob.readNotification("FDX_NORVIVEX_CALL_STOP");
        await(() -> !(state() instanceof FdxCallStateMachineImpl.SessionStarted));
        await(screen::isFinishing);
    }

    @Test
    public void incomingCallRingsAndIsRejected() throws Exception {
        bob.notify("FDX_NORVIVEX_INCOMING_CALL", alice());
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging);
        bob.readNotification("FDX_NORVIVEX_OUTGOING_RINGING");

        feature().presenter.onCancelCall();
        bob.readNotification("FDX_NORVIVEX_CALL_STOP");
        await(() -> !(state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging));
    }

    @Test
    public void incomingCallIsAccepted() throws Exception {
        bob.notify("FDX_NORVIVEX_INCOMING_CALL", alice());
        await(() -> state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging);
        bob.notify("FDX_NORVIVEX_CALL_PING", alice());

        feature().presenter.onAcceptCall();
        bob.readNotification("FDX_NORVIVEX_CALL_START");
        assertTrue(state() instanceof FdxCallStateMachineImpl.SessionIncomingRinging);
    }

    @Test
    public void gsmCallEndsTheStartedCall() throws Exception {
        callStarted();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        bob.readNotification("FDX_NORVIVEX_CALL_STOP");
        await(() -> !(state() instanceof FdxCallStateMachineImpl.SessionStarted));
    }
}
