package com.norvivex.flex.features.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.emergency.notification.EmergencyNotification;
import com.norvivex.flex.features.emergency.notification.EmergencyNotificationManager;
import com.norvivex.flex.features.emergency.view.CallEmergencyFragment;
import com.norvivex.flex.features.emergency.view.EmergencyRedFragment;
import com.norvivex.flex.features.emergency.view.EmergencyRedFragmentVideo;
import com.norvivex.flex.features.emergency.view.IncomingEmergency;
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttState;
import com.norvivex.flex.service.model.User;
import com.norvivex.libcapture.NorvivexCapture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import io.reactivex.observers.TestObserver;
import kotlin.Unit;
import stubs.ptt.PttServer;

/**
 * alice is in the crisis team (she receives emergencies) and may raise one; her countdown is one second.
 * bob raises and ends his through the gateway, as a dispatcher's console does.
 */
public class EmergencyJobTest extends FeatureJobTest {

    /** the mailbox's SMTP server (implicit TLS, as the e-mail sender speaks it), for the senders' job */
    private SSLServerSocket smtp;

    @Override
    protected String aliceFlags() {
        String flags = "crisis_team_member=1 allow_em=1 allow_lwpl=1 emergency_warning_time=1";
        String job = test.getMethodName();
        int mailPort = 0;
        if (job.startsWith("anSosWhoseMailServerIsDown")) {
            // nothing listens any more on the port of the mailbox
            try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                mailPort = down.getLocalPort();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        if (job.startsWith("anSosReaches")) {
            try {
                Method tls = PttServer.class.getDeclaredMethod("tlsContext");
                tls.setAccessible(true);
                smtp = (SSLServerSocket) ((SSLContext) tls.invoke(null)).getServerSocketFactory().createServerSocket(0, 1,
                        InetAddress.getLoopbackAddress());
                smtp.setSoTimeout(15000);
                mailPort = smtp.getLocalPort();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        if (mailPort > 0) {
            flags += " email={\"smtp_settings\":{\"host\":\"127.0.0.1\",\"port\":" + mailPort
                    + ",\"address\":\"alice@example.org\",\"login\":\"alice\",\"password\":\"pw\"}}";
        }
        return flags + (job.startsWith("theRedScreen") ? " em_auto_ptt_timeout=1" : "") + (job.startsWith("aVideo") ? " v_em=1" : "");
    }

    /** For the senders' job, alice's lone-worker record names the phone, SMS and e-mail receivers of her emergencies */
    @Override
    protected void gatewayData(File dir) throws Exception {
        String job = test.getMethodName();
        if (!job.startsWith("anSosReaches") && !job.startsWith("anSosWhoseMailServerIsDown")) {
            return;
        }
        // the job with the mailbox down has only the e-mail receiver
        String callAndSms = !job.startsWith("anSosReaches") ? "" : "\"panic_call_enabled\":true,\"emergency_phone\":\"+4930111\","
                + "\"panic_sms_enabled\":true,\"emergency_sms_phone\":\"+4930222\",";
        Files.write(new File(dir, "users.json").toPath(), ("[{\"id\":11,\"server_id\":1,\"password\":\"" + sha1("alice-pw")
                + "\",\"name\":\"alice\",\"roles\":[\"user\"],\"lone_worker\":{" + callAndSms + "\"panic_email_enabled\":true,"
                + "\"emergency_email\":\"duty@example.org\"}},{\"id\":12,\"server_id\":1,\"password\":\"" + sha1("bob-pw")
                + "\",\"name\":\"bob\",\"roles\":[\"user\",\"dispatcher\"]}]").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void anSosCountsDownThenReachesTheGatewayAndEndsThere() throws Exception {
        MainDrawerActivity main = mainScreen();
        Fragment sos = open(main, EmergencyCallFeature.class);
        assertTrue(sos instanceof CallEmergencyFragment);

        sos.requireView().performLongClick();
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && FlexDialogActivity.class.getName().equals(next.getComponent().getClassName());
        });
        await(() -> activeEmergencies(ALICE) == 1);
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        assertTrue(feature.isEmergencyStarted().blockingFirst());

        feature.endEmergency();
        await(() -> activeEmergencies(ALICE) == 0);
    }

    @Test
    public void aCanceledCountdownSendsNothing() throws Exception {
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("local", false).commit();
        feature.riseEmergencyWithCancelDialog();
        idle();
        feature.getEmergencyDialogPresenter().cancelTimer();
        Thread.sleep(1500);
        idle();
        assertEquals(0, activeEmergencies(ALICE));
    }

    @Test
    public void aColleaguesEmergencyOpensTheIncomingScreenUntilItEnds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fullscreen_incoming_emergency", true).commit();
        // the app has asked the gateway for emergency events
        await(() -> gateway.filters.getOrDefault(ALICE + ":1", java.util.Collections.emptySet()).contains("emergency"));
        gatewayAsBob("POST", "/actions/emergency/start",
                "{\"event\":{\"type\":\"sos\",\"gps\":{\"lat\":52.52,\"lon\":13.40},\"description\":\"\"}}");
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && IncomingEmergency.class.getName().equals(next.getComponent().getClassName());
        });
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        assertEquals(Integer.valueOf(BOB), feature.getIncomingEmergencyPresenter().getEmergencyEvents().get(0).getUserId());

        gatewayAsBob("POST", "/actions/emergency/stop", "{\"event\":{}}");
        await(() -> feature.getIncomingEmergencyPresenter().getEmergencyFinish().getValue());
    }

    @Test
    public void theJournalListsTheEmergencies() throws Exception {
        gatewayAsBob("POST", "/actions/emergency/start", "{\"event\":{\"type\":\"sos\",\"description\":\"\"}}");
        gatewayAsBob("POST", "/actions/emergency/stop", "{\"event\":{}}");
        MainDrawerActivity main = mainScreen();
        Fragment journal = open(main, EmergencyJournalFeature.class);
        RecyclerView list = (RecyclerView) journal.requireView();
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void anSosReachesTheConfiguredSmsPhoneAndEmailReceivers() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        // the phone's SIM that sends SMS (Robolectric has no SMS service to name it)
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLContext system = SSLContext.getDefault();
        SSLContext.setDefault(trusting); // the mailbox's certificate is a throw-away one
        try {
            awaitUserProperties();
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(this::receiveMail);
            feature(EmergencyCallFeature.class).sendEmergency(EmergencyEventType.SOS);

            await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
            assertEquals("+4930222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
            Intent call;
            while ((call = shadowOf(app).getNextStartedActivity()) != null && !Intent.ACTION_CALL.equals(call.getAction())) {
                // the red screen's dialogs
            }
            assertEquals("tel:+4930111", call.getData().toString());
            String sent = mail.get(15, TimeUnit.SECONDS);
            assertTrue(sent, sent.contains("To: duty@example.org") && sent.contains("Subject: EMERGENCY!"));
        } finally {
            SSLContext.setDefault(system);
            smtp.close();
        }
    }

    @Test
    public void anSosWhoseMailServerIsDownIsNoLongerInProgress() throws Exception {
        awaitUserProperties();
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        TestObserver<Pair<Boolean, EmergencyEventType>> events = feature.getEmergencyEventsObservable().test();
        feature.sendEmergency(EmergencyEventType.SOS);

        // the e-mail could not be sent (the user is told so): the SOS is done with, not left in progress
        await(() -> ShadowToast.showedToast(app.getString(com.norvivex.flex.R.string.panic_call_email_wrong)));
        assertTrue("the SOS stays in progress, so every later SOS is refused: " + events.values(),
                events.values().contains(Pair.create(false, EmergencyEventType.SOS)));
    }

    @Test
    public void anSosWhileThePttServerIsDownShowsTheDeferredNotification() throws Exception {
        ptt.stop();
        await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState() != IConnectionState.State.Synchronised);
        // alice has no lone-worker record: the gateway knows no receivers for her SOS
        feature(EmergencyCallFeature.class).sendEmergency(EmergencyEventType.SOS);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(EmergencyNotificationManager.DEFERRED_EMERGENCY_NOTIFICATION_TAG) != null);
    }

    @Test
    public void aColleaguesEmergencyAndVideoEmergencyAreShownAndDeletedApart() {
        EmergencyNotification shown = new EmergencyNotification(app);
        User bob = new User();
        bob.setId(BOB);
        bob.setVideoEmergency(true);
        shown.showEmergency(app, BOB, "bob", "SOS");
        shown.showEmergencyVideo(app, bob, "bob", "SOS");
        assertEquals(2, bobsNotifications());
        shown.deleteEmergency();
        assertEquals(1, bobsNotifications());
    }

    private long bobsNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).count();
    }

    /** Waits until the app has the lone-worker record with its receivers from the gateway. */
    private void awaitUserProperties() throws InterruptedException {
        AtomicBoolean loaded = new AtomicBoolean();
        GatewayHelper gateway = new GatewayHelper();
        await(() -> {
            gateway.call(m -> {
                loaded.set(m.getConnectionRepository().getUserProperties().hasValue());
                return Unit.INSTANCE;
            }, e -> Unit.INSTANCE);
            return loaded.get();
        });
    }

    /** One message into the mailbox (SMTP as far as one message needs it): what came after DATA. */
    private String receiveMail() {
        try (Socket s = smtp.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write("220 mailbox\r\n");
            out.flush();
            StringBuilder mail = new StringBuilder();
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                if (data && !line.equals(".")) {
                    mail.append(line).append('\n');
                    continue;
                }
                String reply = data ? "250 queued" : line.toUpperCase().startsWith("DATA") ? "354 go on" : "250 ok";
                data = reply.startsWith("354");
                out.write(reply + "\r\n");
                out.flush();
                if (reply.startsWith("250 queued")) {
                    return mail.toString();
                }
            }
            return mail.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void theRedScreenHandsOverThePttAfterItsTimeout() throws Exception {
        mainScreen();
        feature(EmergencyCallFeature.class).sendEmergency(EmergencyEventType.SOS);
        Fragment red = emergencyScreen(EmergencyRedFragment.class);
        // em_auto_ptt_timeout=1: after a second the PTT button comes onto the red screen
        await(() -> red.requireView().findViewById(com.norvivex.flex.airsys.R.id.btn_ptt) != null);
        View ptt = red.requireView().findViewById(com.norvivex.flex.airsys.R.id.btn_ptt);
        PttManager manager = ServiceManagers.get(PttManager.class);
        ptt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(() -> manager.getPttState().getGranted() == PttState.GRANTED);
    }

    @Test
    public void aVideoEmergencyStreamsFromTheCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        try {
            mainScreen();
            feature(EmergencyCallFeature.class).sendEmergency(EmergencyEventType.SOS);
            Fragment red = emergencyScreen(EmergencyRedFragmentVideo.class);
            NorvivexCapture capture = red.requireView().findViewById(com.norvivex.flex.R.id.videoViewCapture);
            await(() -> capture.getState() == NorvivexCapture.CaptureState.Opened);
            assertTrue(capture.getConfig().isStreaming());
            assertTrue(capture.getConfig().isCaptureVideo());
            // the preview's GL thread (not run under Robolectric) reports its surface: the capture starts
            capture.onCameraSurfaceReady(new SurfaceTexture(0));
            await(() -> capture.getState() == NorvivexCapture.CaptureState.Started);
        } finally {
            ShadowCamera.clearCameraInfo();
        }
    }

    /** The emergency screen the dialog manager shows once the SOS is sent. */
    private Fragment emergencyScreen(Class<? extends Fragment> kind) throws InterruptedException {
        Intent[] dialogs = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && FlexDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                dialogs[0] = next;
            }
            return dialogs[0] != null;
        });
        FlexDialogActivity screen = Robolectric.buildActivity(FlexDialogActivity.class, dialogs[0]).setup().get();
        await(() -> kind.isInstance(screen.getSupportFragmentManager().findFragmentByTag(kind.getSimpleName())));
        return screen.getSupportFragmentManager().findFragmentByTag(kind.getSimpleName());
    }

    private int activeEmergencies(int user) {
        JsonArray all = JsonParser.parseString(gatewayAsBob("GET", "/api/emergency", null)).getAsJsonObject()
                .getAsJsonArray("emergencyEvents");
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            JsonObject e = all.get(i).getAsJsonObject();
            if (e.get("user_id").getAsInt() == user && e.get("active").getAsBoolean()) n++;
        }
        return n;
    }
}
