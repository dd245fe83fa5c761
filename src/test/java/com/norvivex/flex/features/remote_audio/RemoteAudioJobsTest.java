package com.norvivex.flex.features.remote_audio;

import static com.norvivex.flex.features.ptv_norvivex.MediaPeer.whileAppRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.ptv_norvivex.MediaPeer;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.NorvivexService;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.api.NorvivexIntentAPI;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * Ambience listening of alice's microphone (she allows it, ambience_listening) by bob (a listener, a plain protocol
 * client): AMBIENCE_LISTENING_* notifications; while accepted alice's microphone goes to bob as whisper voice
 * (record target 2), and an ongoing notification lets her stop it.
 */
public class RemoteAudioJobsTest extends LoggedInAppTest {

    private static final int UDP_TUNNEL = 1;

    private CallPeer bob;

    @Override
    protected File usersFile() throws Exception {
        return MediaPeer.usersFile(Files.createTempDirectory("ambience").toFile(),
                "@server allow_individual_calls=1 ambience_listening=1",
                "ambience_listening=1 alntf=1", "ambience_listener=1", "");
    }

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

    private static IFlexDialogManager dialogs() {
        return ServiceManagers.get(IFlexDialogManager.class);
    }

    private void request(CallPeer from) throws Exception {
        from.notify(RemoteAudioFeature.REQUEST, users().getCurrentUser().getId());
    }

    private String answer(CallPeer to) throws Exception {
        return whileAppRuns(() -> to.readNotification(RemoteAudioFeature.ANSWER)).getConfig(0).getValue();
    }

    private RemoteAudioIncomingAcceptDialog asked() throws Exception {
        await(() -> dialogs().showingDialog(RemoteAudioIncomingAcceptDialog.class));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RemoteAudioIncomingAcceptDialog dialog = new RemoteAudioIncomingAcceptDialog();
        Bundle args = new Bundle();
        args.putInt(RemoteAudioIncomingAcceptDialog.USERID, bob.userId);
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "ambience");
        idle();
        return dialog;
    }

    private Notification ongoing() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(RemoteAudioIncomingAmbientNotification.NOTIFICATION_ID_BASE + bob.userId);
    }

    /** Reads frames until a whisper voice packet (voice with target 2) tunnelled to bob arrives. */
    private void whisperHeard() throws Exception {
        while (true) {
            byte[] packet = whileAppRuns(() -> bob.readUntil(UDP_TUNNEL)); // the tunnel carries the UDP packet as it is
            if ((packet[0] & 0x1F) == RemoteAudioFeature.RECORD_WHISPER) {
                return;
            }
        }
    }

    @Test
    public void acceptedListeningSendsTheMicrophoneToBobUntilAliceStopsIt() throws Exception {
        request(bob);
        asked().requireView().findViewById(R.id.btn_yes).performClick();
        assertEquals("ACCEPT", answer(bob));
        idle();
        Notification notification = ongoing();
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("bob"));
        whisperHeard();

        // Stop in the notification opens the main screen, which ends the listening
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(RemoteAudioFeature.class.getCanonicalName(), stop.getStringExtra("feature"));
        Robolectric.buildActivity(MainDrawerActivity.class, stop).setup();
        whileAppRuns(() -> bob.readNotification(RemoteAudioFeature.STOP));
        idle();
        assertNull(ongoing());
    }

    @Test
    public void aDeclinedRequestIsAnsweredSoAndNothingIsSent() throws Exception {
        request(bob);
        asked().requireView().findViewById(R.id.btn_no).performClick();
        assertEquals("REJECT", answer(bob));
        idle();
        assertNull(ongoing());
        assertFalse(dialogs().showingDialog(RemoteAudioIncomingAcceptDialog.class));
    }

    @Test
    public void theListenerStopsAndAlicesNotificationGoes() throws Exception {
        request(bob);
        asked().requireView().findViewById(R.id.btn_yes).performClick();
        answer(bob);
        await(() -> ongoing() != null);
        bob.notify(RemoteAudioFeature.STOP, users().getCurrentUser().getId());
        await(() -> ongoing() == null);
    }

    @Test
    public void onlyAListenerMayAskAndAnAppMayAnswerThroughTheApi() throws Exception {
        CallPeer carol = new CallPeer(server.getPort(), "carol", "carol-pw");
        try {
            await(() -> users().getUser(carol.userId) != null);
            request(carol);
            assertEquals("REJECT", answer(carol));
        } finally {
            carol.close();
        }
        assertFalse(dialogs().showingDialog(RemoteAudioIncomingAcceptDialog.class));

        // another app on the device answers in the user's place (the remote listening API, which the service offers
        // once the sign-in screen has started it)
        service.withIntent(new Intent(app, NorvivexService.class).setAction(NorvivexService.ACTION_CONNECT)).startCommand(0, 1);
        request(bob);
        await(() -> dialogs().showingDialog(RemoteAudioIncomingAcceptDialog.class));
        app.sendBroadcast(new Intent(NorvivexIntentAPI.ACTION_API_REMOTE_LISTENING)
                .putExtra(NorvivexIntentAPI.EXTRA_REMOTE_LISTENING_AUDIO_ACCEPT, true)
                .putExtra(NorvivexIntentAPI.EXTRA_REMOTE_LISTENING_AUDIO_USER, bob.userId));
        idle();
        assertEquals("ACCEPT", answer(bob));
    }
}
