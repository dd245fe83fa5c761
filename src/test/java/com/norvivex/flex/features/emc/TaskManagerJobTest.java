package com.norvivex.flex.features.emc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.emc.entities.IOrder;
import com.norvivex.flex.features.emc.view.TaskListFragment;
import com.norvivex.flex.features.emc.view.adapter.IssueListAdapter;
import com.norvivex.flex.features.emc.view.details_issue.IssueDetailsFragment;
import com.norvivex.flex.features.emc.view.dialogs.AddNoteDialogFragment;
import com.norvivex.flex.features.nfc.NFCActivity;
import com.norvivex.flex.features.qr_scan.QRScanActivity;
import com.norvivex.flex.features.signature.CaptureSignature;
import com.norvivex.flex.features.signature.SignatureFeature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The task manager on its default back end, the gateway's EMC endpoints (NewEmcManagerAdapter): bob (dispatcher)
 * gives alice tasks through the gateway; alice works them in the app.
 */
public class TaskManagerJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_cad=1";
    }

    @Override
    protected String serverFlags() {
        return "allow_cad=1 emc_project=maintenance";
    }

    private int task(String subject, int parent) throws Exception {
        String answer = gatewayAsBob("POST", "/api/emc/issues.json", "{\"issue\":{\"project_id\":1,\"subject\":\"" + subject
                + "\",\"assigned_to_id\":" + ALICE + ",\"parent_issue_id\":" + parent + "}}");
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("issue").get("id").getAsInt();
    }

    private JsonObject onGateway(int id) {
        return JsonParser.parseString(asBob("/api/emc/issues/" + id + ".json")).getAsJsonObject().getAsJsonObject("issue");
    }

    private String asBob(String path) {
        try {
            return gatewayAsBob("GET", path, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TaskListFragment list(MainDrawerActivity main) throws InterruptedException {
        open(main, EmcFeature.class);
        await(() -> main.getSupportFragmentManager().findFragmentById(com.norvivex.flex.airsys.R.id.frmContent) instanceof TaskListFragment);
        return (TaskListFragment) main.getSupportFragmentManager().findFragmentById(com.norvivex.flex.airsys.R.id.frmContent);
    }

    /**
     * A file of the app's external files, as a device keeps them: under the external storage that the app's FileProvider
     * shares (Robolectric puts them apart). Before the first file is shared.
     */
    static File externalFile(android.app.Application app, String name) {
        File dir = app.getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().getParentFile().toPath());
        return new File(dir, name);
    }

    private static int rows(TaskListFragment list) {
        RecyclerView view = list.requireView().findViewById(R.id.emc_task_list);
        return view.getAdapter().getItemCount();
    }

    @Test
    public void listOpenChangeStatusAndAddNote() throws Exception {
        int gate = task("Check the gate", 0);
        int lamp = task("Replace the lamp", 0);
        task("Buy a lamp", lamp);
        MainDrawerActivity main = mainScreen();
        TaskListFragment list = list(main);
        await(() -> rows(list) == 2);

        EmcFeature emc = feature(EmcFeature.class);
        IOrder order = emc.getManager().getIssueById(gate);
        assertEquals("Check the gate", order.getSubject());
        // status: in progress writes the in-progress time field, then the server has it
        emc.getManager().updateOrderStatus(gate, R.string.redmine_status_in_progress, null);
        await(() -> onGatewayStatus(gate) == 2);

        AddNoteDialogFragment note = new AddNoteDialogFragment();
        note.setIdOrder(gate);
        note.show(main.getSupportFragmentManager(), "note");
        idle();
        ((EditText) note.requireView().findViewById(R.id.et_text)).setText("gate oiled");
        note.requireView().findViewById(R.id.btn_yes).performClick();
        await(() -> onGateway(gate).toString().contains("gate oiled"));

        // the subtasks of a task, by its action
        IssueListAdapter adapter = (IssueListAdapter) ((RecyclerView) list.requireView().findViewById(R.id.emc_task_list)).getAdapter();
        for (IAction a : adapter.getIssueById(lamp).getActionsList()) {
            if (a.getTitle() == R.string.subtasks_show) a.fire(main);
        }
        await(() -> rows(list) == 1 && adapter.getIssueById(lamp) == null);
    }

    private int onGatewayStatus(int id) {
        return onGateway(id).getAsJsonObject("status").get("id").getAsInt();
    }

    @Test
    public void attachFileAndSignature() throws Exception {
        int gate = task("Check the gate", 0);
        MainDrawerActivity main = mainScreen();
        TaskListFragment list = list(main);
        await(() -> rows(list) == 1);
        EmcFeature emc = feature(EmcFeature.class);

        File photo = externalFile(app, "gate.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", photo);
        emc.getManager().addAttachmentToOder(gate, uri, "file", false, 0f, null, true);
        await(() -> onGateway(gate).getAsJsonArray("attachments").size() == 1);

        assertTrue(enabled(SignatureFeature.class));
        Intent intent = new Intent(app, CaptureSignature.class).putExtra("signature.extra.attacher_feature", EmcFeature.class)
                .putExtra("signature.extra.enable_resolve", true).putExtra("signature.extra.attach_id", gate);
        CaptureSignature pad = Robolectric.buildActivity(CaptureSignature.class, intent).setup().get();
        pad.findViewById(R.id.signature_save).performClick();
        assertFalse("nothing signed yet", pad.isFinishing());
        long t = SystemClock.uptimeMillis();
        android.view.View area = ((android.view.ViewGroup) pad.findViewById(R.id.signature_pad)).getChildAt(0);
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 20, 0));
        ((EditText) pad.findViewById(R.id.signature_name)).setText("Carl Keeper");
        pad.findViewById(R.id.signature_save).performClick();
        assertTrue(pad.isFinishing());
        await(() -> onGateway(gate).getAsJsonArray("attachments").size() == 2);
    }

    @Test
    public void createTask() throws Exception {
        MainDrawerActivity main = mainScreen();
        TaskListFragment list = list(main);
        await(() -> rows(list) == 0);
        Order order = new Order();
        order.subject = "Lock the store";
        feature(EmcFeature.class).getManager().createOrder(order);
        await(() -> asBob("/api/emc/issues.json?status_id=*").contains("Lock the store"));
    }

    @Test
    public void subtaskWithoutAssigneeIsListed() throws Exception {
        int lamp = task("Replace the lamp", 0);
        gatewayAsBob("POST", "/api/emc/issues.json", "{\"issue\":{\"project_id\":1,\"subject\":\"Buy a lamp\",\"parent_issue_id\":" + lamp + "}}");
        MainDrawerActivity main = mainScreen();
        TaskListFragment list = list(main);
        await(() -> rows(list) == 1);
        IssueListAdapter adapter = (IssueListAdapter) ((RecyclerView) list.requireView().findViewById(R.id.emc_task_list)).getAdapter();
        for (IAction a : adapter.getIssueById(lamp).getActionsList()) {
            if (a.getTitle() == R.string.subtasks_show) a.fire(main);
        }
        await(() -> rows(list) == 1 && adapter.getIssueById(lamp) == null);
    }

    @Test
    public void closeTaskByNfcTagAndQrCode() throws Exception {
        int gate = task("Check the gate", 0);
        int store = task("Check the store", 0);
        MainDrawerActivity main = mainScreen();
        TaskListFragment list = list(main);
        await(() -> rows(list) == 2);

        // a code of another kind closes nothing (no request goes out)
        scanQr("{\"type\":\"guard_tour_point\",\"tag\":\"" + store + "\"}");

        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        NdefRecord text = NdefRecord.createTextRecord("en", "{\"type\":\"EMC\",\"tag\":\"" + gate + "\"}");
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(text)}));
        await(() -> onGatewayStatus(gate) == 3);
        assertFalse(onGatewayStatus(store) == 3);

        scanQr("{\"type\":\"EMC\",\"tag\":\"" + store + "\"}");
        await(() -> onGatewayStatus(store) == 3);
    }

    private void scanQr(String code) {
        QRScanActivity qr = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    @Test
    public void updatesStillArriveAfterTheDetailsScreenIsLeft() throws Exception {
        int gate = task("Check the gate", 0);
        ActivityController<MainDrawerActivity> screen = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        MainDrawerActivity main = screen.get();
        TaskListFragment list = list(main);
        await(() -> rows(list) == 1);
        IssueListAdapter adapter = (IssueListAdapter) ((RecyclerView) list.requireView().findViewById(R.id.emc_task_list)).getAdapter();
        for (IAction a : adapter.getIssueById(gate).getActionsList()) {
            if (a.getTitle() == R.string.show_details_task) main.handleAction(a);
        }
        await(() -> content(main) instanceof IssueDetailsFragment);
        screen.pause().stop().destroy();

        EmcFeature emc = feature(EmcFeature.class);
        // the app has asked the gateway for task events
        await(() -> gateway.filters.getOrDefault(ALICE + ":1", java.util.Collections.emptySet()).contains("issue_update"));
        gatewayAsBob("PUT", "/api/emc/issues/" + gate + ".json", "{\"issue\":{\"subject\":\"Oil the gate\"}}");
        await(() -> "Oil the gate".equals(emc.getManager().getIssueById(gate).getSubject()));
        gatewayAsBob("PUT", "/api/emc/issues/" + gate + ".json", "{\"issue\":{\"subject\":\"Paint the gate\"}}");
        await(() -> "Paint the gate".equals(emc.getManager().getIssueById(gate).getSubject()));
    }
}
