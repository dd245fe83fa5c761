package com.norvivex.flex.features.guard_tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.norvivex.connectiongateway.retrofit.beans.GuardTour;
import com.norvivex.connectiongateway.retrofit.beans.GuardTourLite;
import com.norvivex.connectiongateway.retrofit.beans.GuardToursEventsLite;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.nfc.NFCActivity;
import com.norvivex.flex.features.nfc.NfcFeature;
import com.norvivex.flex.features.qr_scan.QRFeature;
import com.norvivex.flex.features.qr_scan.QRScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * Guard tours from the app: the drawer entry opens the list, the start action of a tour starts it, the scans of the
 * NFC and QR screens check in, a dispatcher stops it, and the tour's state shows as a notification.
 */
public class GuardTourFeatureJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_cad=1 allow_sl=1 allow_guard_tours=1" + (test.getMethodName().startsWith("menu") ? " allow_map=1" : "");
    }

    @Override
    protected String serverFlags() {
        return "allow_cad=1" + (test.getMethodName().startsWith("menu") ? " allow_map=1" : "");
    }

    /** The sample tours are user 1's; here they are alice's. Her gateway properties are those of a lone worker. */
    @Override
    protected void gatewayData(File dir) throws Exception {
        File users = new File(dir, "users.json");
        Files.write(users.toPath(), new String(Files.readAllBytes(users.toPath())).replace("\"name\":\"alice\",", "\"name\":\"alice\",\"lone_worker\":{},").getBytes());
        File seed = new File(dir, "seed.json");
        Files.write(seed.toPath(), new String(Files.readAllBytes(seed.toPath())).replace("\"user_id\": 1,", "\"user_id\": " + ALICE + ",").getBytes());
    }

    /** The checkpoints visited, as the gateway has them (the points are a JSON text inside the tour). */
    private int visited() {
        try {
            return gatewayAsBob("GET", "/api/guard_tours", null).split("visited\\\\\":true", -1).length - 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The guard tour notification's text (the last event it showed). */
    private String notificationText() {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GuardTourNotification.GUARD_TOUR_NOTIFICATION_ID);
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void listStartAndCheckInByQrAndNfc() throws Exception {
        assertTrue(enabled(NfcFeature.class) && enabled(QRFeature.class));
        MainDrawerActivity main = mainScreen();
        open(main, GuardTourFeature.class);
        await(() -> main.getSupportFragmentManager().findFragmentById(com.norvivex.flex.airsys.R.id.frmContent) instanceof GuardTourFragment);
        GuardTourFragment list = (GuardTourFragment) main.getSupportFragmentManager().findFragmentById(com.norvivex.flex.airsys.R.id.frmContent);
        RecyclerView tours = list.requireView().findViewById(android.R.id.list);
        await(() -> tours.getAdapter().getItemCount() == 2);

        // the tour as the list holds it (the sample's first tour)
        GuardTour night = new GuardTour(1, null, null, ALICE, 1, "Night round", "Gate and store", null, 10, null, null, false, null, null);
        IAction start = feature(GuardTourFeature.class).getActions(night).get(0);
        // the app has asked the gateway for the guard tour events
        await(() -> gateway.filters.getOrDefault(ALICE + ":1", java.util.Collections.emptySet()).contains("guard_tour_update"));
        start.fire(main);
        await(() -> notificationText().equals("Tour Night round is running"));

        QRScanActivity qr = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        Intent scanned = new Intent().putExtra(Intents.Scan.RESULT, "{\"type\":\"guard_tour_point\",\"subject\":\"gate-1\"}");
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scanned);
        await(() -> visited() == 1);
        // the tour's update event, then the checkpoint's event, which names the tour and the point
        await(() -> notificationText().equals("Tour Night round: Gate"));

        // the NFC screen's scan goes to the same presenter; this tour checks in by QR only, so it changes nothing
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                new NdefMessage(NdefRecord.createTextRecord("en", "{\"type\":\"guard_tour_point\",\"subject\":\"store-2\"}"))}));
        assertTrue(nfc.isFinishing());
        idle();
        assertEquals(1, visited());

        // a dispatcher stops alice's tour through the gateway
        gatewayAsBob("POST", "/actions/guard_tours/stop", "{\"id\":" + ALICE + "}");
        await(() -> notificationText().equals("Tour Night round was stopped"));
    }

    @Test
    public void menuShowsTheMapItemForATourStartedAfterPauseAndResume() throws Exception {
        ActivityController<MainDrawerActivity> screen = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        MainDrawerActivity main = screen.get();
        GuardTourFragment list = (GuardTourFragment) open(main, GuardTourFeature.class);
        await(() -> ((RecyclerView) list.requireView().findViewById(android.R.id.list)).getAdapter().getItemCount() == 2);
        screen.pause().resume();
        await(() -> gateway.filters.getOrDefault(ALICE + ":1", java.util.Collections.emptySet()).contains("guard_tour_update"));
        GuardTour night = new GuardTour(1, null, null, ALICE, 1, "Night round", "Gate and store", null, 10, null, null, false, null, null);
        feature(GuardTourFeature.class).getActions(night).get(0).fire(main);
        await(() -> notificationText().equals("Tour Night round is running"));
        await(() -> ((Toolbar) main.findViewById(com.norvivex.flex.R.id.id_toolbar)).getMenu().findItem(com.norvivex.flex.R.id.action_to_map).isVisible());
    }

    @Test
    public void aDeletedTourIsShownAsDeleted() {
        feature(GuardTourFeature.class).guardTourNotification.onGuardTourStateChanged(
                new GuardTourLite(GuardToursEventsLite.GUARD_TOUR_DELETED, 0, 0, 1, "Night round", 0, ""));
        assertEquals("Tour Night round was deleted", notificationText());
    }

    @Test
    public void aCreatedTourIsShownAsCreated() {
        feature(GuardTourFeature.class).guardTourNotification.onGuardTourStateChanged(
                new GuardTourLite(GuardToursEventsLite.GUARD_TOUR_CREATED, 0, 0, 1, "Night round", 0, ""));
        assertEquals("Tour Night round was created", notificationText());
    }
}
