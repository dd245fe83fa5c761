package com.norvivex.flex.features.emc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;
import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.emc.entities.IOrder;
import com.norvivex.flex.features.emc.view.TaskListFragment;
import com.norvivex.flex.features.emc.view.dialogs.AddNoteDialogFragment;
import com.norvivex.flex.features.nfc.NFCActivity;
import com.norvivex.flex.features.qr_scan.QRScanActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * The task manager's Redmine back end (the old EMC version, RedmineManagerAdapter over redmine-java-api) against a real
 * Redmine (Debian's redmine-sqlite, /usr/share/redmine, with gem "webrick" in its Gemfile.local), served on a free port of
 * this machine for the class. Before each test redmine_seed.rb (beside this file, through bin/rails runner) seeds it for
 * the PTT stand-in's port of the run and sets the admin's API key to this run's one; the test reads Redmine back through
 * its REST API.
 */
public class TaskManagerRedmineJobTest extends FeatureJobTest {

    private static final File REDMINE = new File("/usr/share/redmine");
    private static final String KEY = String.format("%040x", new BigInteger(160, new SecureRandom()));
    private static int port;
    private static Process redmine;
    private JsonObject seeded;

    @BeforeClass
    public static void startRedmine() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File log = File.createTempFile("redmine", ".log");
        log.deleteOnExit();
        redmine = rails(log, "server", "-u", "webrick", "-b", "127.0.0.1", "-p", String.valueOf(port), "-P", log + ".pid");
        long end = System.currentTimeMillis() + 120000;
        while (code("/issues.json") != 200) {
            assertTrue("Redmine did not start, see " + log, redmine.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stopRedmine() throws Exception {
        if (redmine == null) return;
        redmine.destroy();
        if (!redmine.waitFor(20, TimeUnit.SECONDS)) redmine.destroyForcibly();
    }

    private static Process rails(File out, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "bin/rails";
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).directory(REDMINE).redirectErrorStream(true).redirectOutput(out);
        builder.environment().put("RAILS_ENV", "production");
        return builder.start();
    }

    @Override
    protected String aliceFlags() {
        return "allow_cad=1";
    }

    @Override
    protected String serverFlags() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_select_emc_version", app.getString(R.string.emc_old)).commit();
        new Settings(app).setUserName("alice"); // as the sign-in screen keeps it: the app's Redmine login is named after it
        return "allow_cad=1 redmineUri=http://127.0.0.1:" + port + " redmineApiAccessKey=" + KEY;
    }

    /** Logins and the project are named after the PTT stand-in's port; the task list reloads the team. */
    @Before
    public void seed() throws Exception {
        File out = tmp.newFile("seed.txt");
        Process runner = rails(out, "runner", new File("src/test/java/com/norvivex/flex/features/emc/redmine_seed.rb").getAbsolutePath(),
                String.valueOf(ptt.getPort()), KEY);
        boolean done = runner.waitFor(120, TimeUnit.SECONDS);
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
        assertTrue("seeding failed: " + printed, done && runner.exitValue() == 0);
        seeded = JsonParser.parseString(printed.substring(printed.lastIndexOf('\n') + 1)).getAsJsonObject();
    }

    private int id(String name) {
        return seeded.get(name).getAsInt();
    }

    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("X-Redmine-API-Key", KEY);
        return c;
    }

    private static int code(String path) {
        try {
            return get(path).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A REST answer of Redmine, read back. */
    private static String rest(String path) {
        try (InputStream in = get(path).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject issue(String name) {
        return JsonParser.parseString(rest("/issues/" + id(name) + ".json?include=attachments,journals")).getAsJsonObject().getAsJsonObject("issue");
    }

    private int status(String name) {
        return issue(name).getAsJsonObject("status").get("id").getAsInt();
    }

    private static int rows(TaskListFragment list) {
        RecyclerView view = list.requireView().findViewById(R.id.emc_task_list);
        return view.getAdapter().getItemCount();
    }

    @Test
    public void listDetailsNotesAttachmentCreateAndCloseByTagAndCode() throws Exception {
        MainDrawerActivity main = mainScreen();
        TaskListFragment list = (TaskListFragment) open(main, EmcFeature.class);
        EmcFeature emc = feature(EmcFeature.class);
        assertTrue(emc.getManager() instanceof RedmineManagerAdapter);
        // alice's two tasks and the one of her group; the lamp's child is listed under it
        await(() -> rows(list) == 3);
        assertEquals(id("buy"), emc.getManager().getTaskList(id("lamp")).blockingGet().get(0).getId());

        IOrder gate = emc.getManager().getIssueById(id("gate"));
        assertEquals("Check the gate", gate.getSubject());
        assertEquals("north gate does not close", gate.getJournals().get(0).getNotes());
        assertEquals("gate-plan.txt", gate.getAttachments().get(0).getFileName());

        emc.getManager().updateOrderStatus(id("gate"), R.string.redmine_status_in_progress, "52.52,13.40");
        await(() -> status("gate") == 2 && issue("gate").toString().contains("52.52,13.40"));

        AddNoteDialogFragment note = new AddNoteDialogFragment();
        note.setIdOrder(id("gate"));
        note.show(main.getSupportFragmentManager(), "note");
        idle();
        ((EditText) note.requireView().findViewById(R.id.et_text)).setText("gate oiled");
        note.requireView().findViewById(R.id.btn_yes).performClick();
        await(() -> issue("gate").toString().contains("alice: gate oiled"));

        File photo = TaskManagerJobTest.externalFile(app, "gate.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", photo);
        emc.getManager().addAttachmentToOder(id("gate"), uri, "photo", false, 0f, null, true);
        // the upload's job ends with its toast: task creation runs beside the update jobs on the app's one connection
        await(() -> app.getString(R.string.t_upload_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(issue("gate").getAsJsonArray("attachments").toString().contains("gate.jpg"));

        Order order = new Order();
        order.subject = "Lock the store";
        emc.getManager().createOrder(order);
        String project = "/issues.json?status_id=*&project_id=host_127001_port_" + ptt.getPort();
        await(() -> rest(project).contains("Lock the store"));

        // an unknown tag closes nothing; the gate's tag and the store's code close them (Resolved)
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        for (int tag : new int[]{999999, id("gate")}) {
            NdefRecord text = NdefRecord.createTextRecord("en", "{\"type\":\"EMC\",\"tag\":\"" + tag + "\"}");
            nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(text)}));
        }
        await(() -> status("gate") == 3);
        assertEquals(1, JsonParser.parseString(rest(project.replace("*", "3"))).getAsJsonObject().get("total_count").getAsInt());

        QRScanActivity qr = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "{\"type\":\"EMC\",\"tag\":\"" + id("store") + "\"}"));
        await(() -> status("store") == 3);
    }
}
