package com.norvivex.flex.features.ptv_norvivex;

import static com.norvivex.flex.features.ptv_norvivex.MediaPeer.whileAppRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.ptv_norvivex.sip.TTPtvStateMachine;
import com.norvivex.flex.features.ptv_norvivex.view.TTPtvActivity;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.sip.SipManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;
import com.norvivex.libcapture.NorvivexCapture;
import com.norvivex.libcapture.PushStreaming;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Push-to-video between alice (the app on the PTT stand-in) and bob (a plain protocol client with his own UDP side):
 * the call rides on PTV_NORVIVEX_* notifications and a temporary channel the caller makes; the video goes as UDP
 * type 0 packets through the server to the others in that channel; who sends is decided by the PTT floor there.
 */
public class PtvJobsTest extends LoggedInAppTest {

    private CallPeer bob;
    private ActivityController<TTPtvActivity> screen;

    @Override
    protected File usersFile() throws Exception {
        return MediaPeer.usersFile(Files.createTempDirectory("ptv").toFile(), "@server allow_individual_calls=1",
                "ptv=1 group=1", "ptv=1", "ptv=1"); // alice's home channel: where a finished call leaves her
    }

    @Override
    protected boolean forceTcp() {
        return false;
    }

    @Before
    public void bobLogsIn() throws Exception {
        // the server the sign-in screen stored: the screen's player and capture address it
        new Settings(app).setServer("127.0.0.1");
        new Settings(app).setPort(String.valueOf(server.getPort()));
        bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> users().getUser(bob.userId) != null && users().getUser(bob.userId).isOnline());
    }

    @After
    public void bobLeaves() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy(); // Android destroys the finished screen, and its capture with it
        }
        bob.close();
    }

    private static UserManager users() {
        return ServiceManagers.get(UserManager.class);
    }

    private static TTPtvFeature feature() {
        return ServiceManagers.get(FeatureManager.class).getFeature(TTPtvFeature.class);
    }

    private static Object state() {
        return ServiceManagers.get(SipManager.class).currentState();
    }

    private int alice() {
        return users().getCurrentUser().getId();
    }

    private TTPtvActivity screenOpened() throws InterruptedException {
        Intent[] screen = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && TTPtvActivity.class.getName().equals(next.getComponent().getClassName())) {
                screen[0] = next;
            }
            return screen[0] != null;
        });
        this.screen = Robolectric.buildActivity(TTPtvActivity.class, screen[0]).setup();
        return this.screen.get();
    }

    /** alice pushes video to bob from his entry in the user list; bob rings and accepts; the call channel is made. */
    private TTPtvActivity callStarted() throws Exception {
        User user = users().getUser(bob.userId);
        IAction push = feature().getActions(user).get(0);
        assertEquals(R.string.action_user_video_push_title, push.getTitle());
        push.fire(app);

        whileAppRuns(() -> bob.readNotification(TTPtvStateMachine.PTV_CALL));
        bob.notify(TTPtvStateMachine.PTV_RINGING, alice());
        await(() -> state() instanceof TTPtvStateMachine.SessionOutgoingRinging);
        bob.notify(TTPtvStateMachine.PTV_CALL_START, alice());

        NorvivexProto.ChannelState made = NorvivexProto.ChannelState.parseFrom(whileAppRuns(() -> bob.readUntil(CallPeer.CHANNEL_STATE)));
        assertTrue(made.getName().startsWith(TTPtvStateMachine.DYNAMIC_CHANNEL_NAME));
        await(() -> state() instanceof TTPtvStateMachine.SessionStarted);
        await(() -> users().getUser(bob.userId).getChannel() != null
                && users().getUser(bob.userId).getChannel().getId() == made.getChannelId());
        return screenOpened();
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void videoIsPushedToBobWhileAliceHoldsThePtt() throws Exception {
        try (MediaPeer bobMedia = new MediaPeer(bob, server.getPort())) {
            TTPtvActivity screen = callStarted();
            int aliceSession = users().getCurrentUser().getSession();
            NorvivexCapture capture = screen.findViewById(R.id.videoViewCapture);
            await(() -> capture.getState() == NorvivexCapture.CaptureState.Opened);

            touch(screen.findViewById(R.id.big_ptt_ptv_button), MotionEvent.ACTION_DOWN);
            awaitTalking();
            assertEquals(aliceSession, NorvivexProto.PttUpdate.parseFrom(whileAppRuns(() -> bob.readUntil(CallPeer.PTT_UPDATE))).getGrantedSession());
            // alice's camera streams while she talks: the server passes her video packets on to bob. The preview's GL
            // thread (which Robolectric does not run) reports its surface, and the encoder hands its output over
            capture.onCameraSurfaceReady(new SurfaceTexture(0));
            idle();
            encoded(capture, SPS_PPS, 2);
            encoded(capture, frame(0x65, 3000), 1);
            encoded(capture, frame(0x41, 600), 0);
            byte[] video = whileAppRuns(() -> bobMedia.receive(0));
            assertEquals(aliceSession, video[1]);

            touch(screen.findViewById(R.id.big_ptt_ptv_button), MotionEvent.ACTION_UP);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the button lets go of the floor after 300 ms
            awaitReleased();

            screen.findViewById(R.id.ptv_ptt_background_cancel).performClick();
            whileAppRuns(() -> bob.readNotification(TTPtvStateMachine.PTV_CALL_STOP));
            await(() -> !(state() instanceof TTPtvStateMachine.SessionStarted));
            await(screen::isFinishing);
        }
    }

    @Test
    public void bobsVideoIsShownWhileBobTalks() throws Exception {
        try (MediaPeer bobMedia = new MediaPeer(bob, server.getPort())) {
            int previousChannel = users().getCurrentUser().getChannel().getId();
            bob.notify(TTPtvStateMachine.PTV_CALL, alice());
            // alice's app accepts at once: it tells bob it rings and that it takes the call
            whileAppRuns(() -> bob.readNotification(TTPtvStateMachine.PTV_RINGING));
            whileAppRuns(() -> bob.readNotification(TTPtvStateMachine.PTV_CALL_START));
            await(() -> state() instanceof TTPtvStateMachine.SessionStarted);
            TTPtvActivity screen = screenOpened();

            // bob, the caller, makes the call channel and moves both into it, then takes the floor
            bob.send(CallPeer.CHANNEL_STATE, NorvivexProto.ChannelState.newBuilder().setTemporary(true).setParent(0)
                    .setName(TTPtvStateMachine.DYNAMIC_CHANNEL_NAME + "1").addConfig(NorvivexProto.KeyValue.newBuilder()
                            .setKey("dynamic_call_config").setValue("{\"userIdsToAdd\":[12,11],\"callId\":\"1\",\"channelName\":\""
                                    + TTPtvStateMachine.DYNAMIC_CHANNEL_NAME + "1\",\"channelId\":0,\"parentChannelId\":0,\"creatorId\":12,\"timeout\":0}")).build());
            int callChannel = NorvivexProto.ChannelState.parseFrom(whileAppRuns(() -> bob.readUntil(CallPeer.CHANNEL_STATE))).getChannelId();
            for (int session : new int[]{bob.session, users().getCurrentUser().getSession()}) {
                bob.send(CallPeer.USER_STATE, NorvivexProto.UserState.newBuilder().setSession(session).setChannelId(callChannel).build());
            }
            await(() -> users().getCurrentUser().getChannel().getId() == callChannel);
            bob.send(29, NorvivexProto.PttRequest.newBuilder().setStart(true).build());
            await(() -> ptt().getPttState().getGrantedUser() != null && ptt().getPttState().getGrantedUser().getId() == bob.userId);

            // bob's camera, as his capture library sends it
            PushStreaming camera = new PushStreaming();
            camera.setUrl("127.0.0.1:" + server.getPort());
            camera.setNORVIVEXSessionId(bob.session);
            camera.setNORVIVEXMediaConnection(bobMedia);
            camera.setVideoParams(176, 144, 15, 300);
            assertEquals(0, camera.start());
            camera.putHeaderVideo(ByteBuffer.wrap(SPS_PPS), null);
            SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) screen.findViewById(R.id.videoViewPlayer)).getPlayer();
            long[] pts = {0};
            // a key frame a group of five, until the player shows video (the app's connection reads the same socket)
            await(() -> {
                for (int i = 0; i < 5; i++, pts[0] += 60) {
                    camera.putVideo(frame(i == 0 ? 0x65 : 0x41, pts[0], i == 0));
                }
                return player.getVideoDecoderCounters().renderedOutputBufferCount > 0;
            });
            camera.stop();

            // bob hangs up: he leaves the call channel, so alice's call ends and she goes back where she was
            bob.send(CallPeer.USER_STATE, NorvivexProto.UserState.newBuilder().setSession(bob.session).setChannelId(1).build());
            await(() -> !(state() instanceof TTPtvStateMachine.SessionStarted));
            await(() -> users().getCurrentUser().getChannel().getId() == previousChannel);
            await(screen::isFinishing);
        }
    }

    @Test
    public void bobLeavingTheCallChannelEndsTheCall() throws Exception {
        TTPtvActivity screen = callStarted();
        bob.send(CallPeer.USER_STATE, NorvivexProto.UserState.newBuilder().setSession(bob.session).setChannelId(1).build());
        whileAppRuns(() -> bob.readNotification(TTPtvStateMachine.PTV_CALL_STOP));
        await(() -> !(state() instanceof TTPtvStateMachine.SessionStarted));
        await(screen::isFinishing);
    }

    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0c, (byte) 0xd9, 0x01, 0x41,
            0, 0, 0, 1, 0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20};

    private static byte[] frame(int nalHeader, int size) {
        byte[] f = new byte[size];
        f[3] = 1;
        f[4] = (byte) nalHeader;
        for (int i = 5; i < size; i++) f[i] = (byte) (i * 11 + 3);
        return f;
    }

    private static void encoded(NorvivexCapture capture, byte[] data, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, System.nanoTime() / 1000, flags);
        capture.onMediaCodecFrame(0, 0, ByteBuffer.wrap(data), info);
    }

    private static VideoFrame frame(int nalHeader, long ptsMs, boolean key) {
        byte[] f = frame(nalHeader, key ? 3000 : 600);
        VideoFrame v = new VideoFrame();
        v.buffer = ByteBuffer.wrap(f);
        v.pts = ptsMs;
        v.is_key = key;
        return v;
    }
}
