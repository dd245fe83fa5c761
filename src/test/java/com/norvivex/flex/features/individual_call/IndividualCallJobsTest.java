package com.norvivex.flex.features.individual_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.individual_call.model.IndividualCallObject;
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine;
import com.norvivex.flex.features.individual_call.view.IndividualCallActivity;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;
import com.norvivex.flex.service.managers.sip.SipManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Private 1:1 calls of alice (the app, logged in on the PTT stand-in) with bob (a plain protocol client): request,
 * accept / reject / busy, PTT inside the call, end, a GSM call ending it.
 */
public class IndividualCallJobsTest extends LoggedInAppTest {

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

    private static IndividualCallFeature feature() {
        return ServiceManagers.get(FeatureManager.class).getFeature(IndividualCallFeature.class);
    }

    private static Object state() {
        return ServiceManagers.get(SipManager.class).currentState();
    }

    private static IndividualCallObject.CallState callState() {
        return feature().getCallState().blockingFirst();
    }

    /** The next screen the app starts, of the class. */
    private Intent started(Class<?> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** alice calls bob from the user's actions, as the user list offers it; bob answers accept. */
    private IndividualCallActivity callAccepted() throws Exception {
        User user = users().getUser(bob.userId);
        IAction call = feature().getActions(user).get(0);
        assertEquals(R.string.action_user_individual_call_title, call.getTitle());
        call.fire(app);
        NorvivexProto.CallReq req = NorvivexProto.CallReq.parseFrom(off(() -> bob.readUntil(CallPeer.CALL_REQ)));
        assertEquals(bob.session, req.getCalledSession());
        bob.send(CallPeer.CALL_RES, NorvivexProto.CallRes.newBuilder().setResult(NorvivexProto.CallRes.Result.accept).build());
        await(() -> state() instanceof IndividualCallStateMachine.SessionActiveCall);
        return Robolectric.buildActivity(IndividualCallActivity.class, started(IndividualCallActivity.class)).setup().get();
    }

    @Test
    public void callIsAcceptedTalkedInAndEnded() throws Exception {
        IndividualCallActivity screen = callAccepted();
        assertEquals("bob", ((TextView) screen.findViewById(R.id.tvUser)).getText().toString());
        assertEquals(IndividualCallObject.CallState.ACTIVE, callState());

        ptt().requestPtt(true, 0);
        awaitTalking();
        NorvivexProto.PttUpdate talk = NorvivexProto.PttUpdate.parseFrom(off(() -> bob.readUntil(CallPeer.PTT_UPDATE)));
        assertNotNull(users().getCurrentUser());
        assertEquals(users().getCurrentUser().getSession(), talk.getGrantedSession());
        ptt().requestPtt(false, 0);
        awaitReleased();

        screen.findViewById(R.id.btnCancel).performClick();
        off(() -> bob.readUntil(CallPeer.CALL_END));
        await(() -> callState() == IndividualCallObject.CallState.ENDED);
    }

    @Test
    public void incomingCallIsAcceptedOrRejected() throws Exception {
        bob.send(CallPeer.CALL_REQ, NorvivexProto.CallReq.newBuilder().setCalledSession(users().getCurrentUser().getSession()).build());
        await(() -> state() instanceof IndividualCallStateMachine.SessionIncomingCall);
        feature().getManager().sendCallResponse(false);
        NorvivexProto.CallRes no = NorvivexProto.CallRes.parseFrom(off(() -> bob.readUntil(CallPeer.CALL_RES)));
        assertEquals(NorvivexProto.CallRes.Result.decline, no.getResult());
        await(() -> callState() == IndividualCallObject.CallState.ENDED);

        bob.send(CallPeer.CALL_REQ, NorvivexProto.CallReq.newBuilder().setCalledSession(users().getCurrentUser().getSession()).build());
        await(() -> state() instanceof IndividualCallStateMachine.SessionIncomingCall);
        feature().getManager().sendCallResponse(true);
        NorvivexProto.CallRes yes = NorvivexProto.CallRes.parseFrom(off(() -> bob.readUntil(CallPeer.CALL_RES)));
        assertEquals(NorvivexProto.CallRes.Result.accept, yes.getResult());
        await(() -> state() instanceof IndividualCallStateMachine.SessionActiveCall);

        bob.send(CallPeer.CALL_END, NorvivexProto.CallEnd.getDefaultInstance());
        await(() -> callState() == IndividualCallObject.CallState.ENDED);
    }

    @Test
    public void declinedAndBusyCallsAreToldAndClosed() throws Exception {
        // on the main screen, the outgoing call's dialog comes to the front
        Robolectric.buildActivity(MainDrawerActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        User user = users().getUser(bob.userId);
        feature().getManager().sendCallRequest(user);
        off(() -> bob.readUntil(CallPeer.CALL_REQ));
        Robolectric.buildActivity(FlexDialogActivity.class, started(FlexDialogActivity.class)).setup();
        bob.send(CallPeer.CALL_RES, NorvivexProto.CallRes.newBuilder().setResult(NorvivexProto.CallRes.Result.decline).build());
        await(() -> callState() == IndividualCallObject.CallState.ENDED);

        // bob talks with carol: the server answers alice's call busy
        CallPeer carol = new CallPeer(server.getPort(), "carol", "carol-pw");
        bob.send(CallPeer.CALL_REQ, NorvivexProto.CallReq.newBuilder().setCalledSession(carol.session).build());
        off(() -> carol.readUntil(CallPeer.CALL_REQ));
        feature().getManager().sendCallRequest(user);
        Robolectric.buildActivity(FlexDialogActivity.class, started(FlexDialogActivity.class)).setup();
        await(() -> app.getString(R.string.individual_call_target_busy).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> callState() == IndividualCallObject.CallState.ENDED);
        carol.close();
    }

    @Test
    public void gsmCallEndsTheActiveCall() throws Exception {
        callAccepted();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        off(() -> bob.readUntil(CallPeer.CALL_END));
        await(() -> callState() == IndividualCallObject.CallState.ENDED);
    }
}
