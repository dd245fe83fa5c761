package com.norvivex.flex.features.video_call_norvivex;

import static com.norvivex.flex.features.ptv_norvivex.MediaPeer.whileAppRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.ptv_norvivex.MediaPeer;
import com.norvivex.flex.features.video_call_norvivex.dialog.TTVideoCallDialog;
import com.norvivex.flex.features.video_call_norvivex.norvivex_video.TTVideoActivity;
import com.norvivex.flex.features.video_call_norvivex.sip.TTVideoCallStateMachine;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.sip.SipManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.libcapture.NorvivexCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * 1:1 video calls of alice (the app on the PTT stand-in) with bob (a plain protocol client): VIDEO_NORVIVEX_*
 * notifications, then a temporary channel the caller makes after the accept, both moved into it.
 */
public class VideoCallJobsTest extends LoggedInAppTest {

    private CallPeer bob;
    private ActivityController<TTVideoActivity> screen;

    @Override
    protected File usersFile() throws Exception {
        return MediaPeer.usersFile(Files.createTempDirectory("video").toFile(), "@server allow_individual_calls=1",
                "v_call=1", "v_call=1", "v_call=1");
    }

    @Override
    protected boolean forceTcp() {
        return false;
    }

    @Before
    public void bobLogsIn() throws Exception {
        // the device has a back and a front camera
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> users().getUser(bob.userId) != null && users().getUser(bob.userId).isOnline());
    }

    @After
    public void bobLeaves() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy(); // Android destroys the finished screen, and its capture with it
        }
        bob.close();
        ShadowCamera.clearCameraInfo();
    }

    private static UserManager users() {
        return ServiceManagers.get(UserManager.class);
    }

    private static TTVideoCallFeature feature() {
        return ServiceManagers.get(FeatureManager.class).getFeature(TTVideoCallFeature.class);
    }

    private static Object state() {
        return ServiceManagers.get(SipManager.class).currentState();
    }

    private int alice() {
        return users().getCurrentUser().getId();
    }

    private TTVideoActivity screenOpened() throws InterruptedException {
        Intent[] screen = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && TTVideoActivity.class.getName().equals(next.getComponent().getClassName())) {
                screen[0] = next;
            }
            return screen[0] != null;
        });
        this.screen = Robolectric.buildActivity(TTVideoActivity.class, screen[0]).setup();
        return this.screen.get();
    }

    /** The ringing dialog as the dialog manager shows it; returns its host. */
    private TTVideoCallDialog ringingDialog() throws InterruptedException {
        await(() -> ServiceManagers.get(IFlexDialogManager.class).showingDialog(TTVideoCallDialog.class));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TTVideoCallDialog dialog = new TTVideoCallDialog();
        dialog.show(host.getSupportFragmentManager(), "ringing");
        idle();
        return dialog;
    }

    private void aliceCallsBob() throws Exception {
        IAction call = feature().getActions(users().getUser(bob.userId)).get(0);
        assertEquals(R.string.action_user_video_call_title, call.getTitle());
        call.fire(app);
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_CALL));
        await(() -> state() instanceof TTVideoCallStateMachine.SessionOutgoingCall);
    }

    @Test
    public void callIsAcceptedCameraSwitchedMutedAndEnded() throws Exception {
        aliceCallsBob();
        bob.notify(TTVideoCallStateMachine.VIDEO_RINGING, alice());
        await(() -> state() instanceof TTVideoCallStateMachine.SessionOutgoingRinging);
        bob.notify(TTVideoCallStateMachine.VIDEO_CALL_START, alice());

        // after the accept alice makes the call channel and moves both into it
        NorvivexProto.ChannelState made = NorvivexProto.ChannelState.parseFrom(whileAppRuns(() -> bob.readUntil(CallPeer.CHANNEL_STATE)));
        assertTrue(made.getName().startsWith(TTVideoCallStateMachine.DYNAMIC_CHANNEL_NAME));
        await(() -> state() instanceof TTVideoCallStateMachine.SessionStarted);
        TTVideoActivity screen = screenOpened();

        NorvivexCapture capture = screen.findViewById(R.id.captureView);
        int facing = capture.getConfig().getCameraFacing();
        screen.findViewById(R.id.switchCameraActionFab).performClick();
        assertEquals(1 - facing, capture.getConfig().getCameraFacing());

        screen.findViewById(R.id.muteActionFab).performClick();
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_CALL_MIC_OFF));
        screen.findViewById(R.id.muteActionFab).performClick();
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_CALL_MIC_ON));

        screen.findViewById(R.id.ptv_ptt_background_cancel).performClick();
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_CALL_STOP));
        await(() -> !(state() instanceof TTVideoCallStateMachine.SessionStarted));
        await(screen::isFinishing);
    }

    @Test
    public void incomingCallIsAcceptedFromTheDialog() throws Exception {
        bob.notify(TTVideoCallStateMachine.VIDEO_CALL, alice());
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_RINGING));
        await(() -> state() instanceof TTVideoCallStateMachine.SessionIncomingRinging);

        ringingDialog().requireView().findViewById(R.id.accept_call_button).performClick();
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_CALL_START));

        // bob, the caller, makes the call channel and moves both into it
        bob.send(CallPeer.CHANNEL_STATE, NorvivexProto.ChannelState.newBuilder().setTemporary(true).setParent(0)
                .setName(TTVideoCallStateMachine.DYNAMIC_CHANNEL_NAME + "1").addConfig(NorvivexProto.KeyValue.newBuilder()
                        .setKey("dynamic_call_config").setValue("{\"userIdsToAdd\":[12,11],\"callId\":\"1\",\"channelName\":\""
                                + TTVideoCallStateMachine.DYNAMIC_CHANNEL_NAME + "1\",\"channelId\":0,\"parentChannelId\":0,\"creatorId\":12,\"timeout\":0}")).build());
        int callChannel = NorvivexProto.ChannelState.parseFrom(whileAppRuns(() -> bob.readUntil(CallPeer.CHANNEL_STATE))).getChannelId();
        for (int session : new int[]{bob.session, users().getCurrentUser().getSession()}) {
            bob.send(CallPeer.USER_STATE, NorvivexProto.UserState.newBuilder().setSession(session).setChannelId(callChannel).build());
        }
        await(() -> state() instanceof TTVideoCallStateMachine.SessionStarted);
        TTVideoActivity screen = screenOpened();

        // bob hangs up
        bob.notify(TTVideoCallStateMachine.VIDEO_CALL_STOP, alice());
        await(() -> !(state() instanceof TTVideoCallStateMachine.SessionStarted));
        await(screen::isFinishing);
    }

    @Test
    public void incomingCallIsDeclinedFromTheDialog() throws Exception {
        bob.notify(TTVideoCallStateMachine.VIDEO_CALL, alice());
        await(() -> state() instanceof TTVideoCallStateMachine.SessionIncomingRinging);

        ringingDialog().requireView().findViewById(R.id.button_decline).performClick();
        whileAppRuns(() -> bob.readNotification(TTVideoCallStateMachine.VIDEO_CALL_STOP));
        await(() -> !(state() instanceof TTVideoCallStateMachine.SessionIncomingRinging));
        assertFalse(ServiceManagers.get(IFlexDialogManager.class).showingDialog(TTVideoCallDialog.class));
    }

    @Test
    public void aBusyCalleeEndsTheCallWithABusyMessage() throws Exception {
        aliceCallsBob();
        bob.notify(TTVideoCallStateMachine.VIDEO_CALL_STOP_BUSY, alice());
        await(() -> !(state() instanceof TTVideoCallStateMachine.SessionOutgoingCall));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("bob"));
    }

    @Test
    public void aSecondCallerIsToldAliceIsBusy() throws Exception {
        aliceCallsBob();
        CallPeer carol = new CallPeer(server.getPort(), "carol", "carol-pw");
        try {
            await(() -> users().getUser(carol.userId) != null);
            carol.notify(TTVideoCallStateMachine.VIDEO_CALL, alice());
            whileAppRuns(() -> carol.readNotification(TTVideoCallStateMachine.VIDEO_CALL_STOP_BUSY));
            assertTrue(state() instanceof TTVideoCallStateMachine.SessionOutgoingCall);
        } finally {
            carol.close();
        }
    }
}
