package com.norvivex.flex.features.emc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.emc.entities.IOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.redmine.RedmineServer;

/**
 * The task manager's Redmine back end (the old EMC version, RedmineManagerAdapter over redmine-java-api) against the
 * Redmine stand-in, whose sample logins are rewritten to the PTT stand-in's port of this run.
 */
public class TaskManagerRedmineJobTest extends FeatureJobTest {

    private RedmineServer redmine;

    @Override
    protected String aliceFlags() {
        return "allow_cad=1";
    }

    private int port;

    @Override
    protected String serverFlags() {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_select_emc_version", app.getString(R.string.emc_old)).commit();
        return "allow_cad=1 redmineUri=http://127.0.0.1:" + port + " redmineApiAccessKey=rm-key";
    }

    /** Up once the PTT stand-in's port is known: logins and the project are named after it. The task list reloads the team. */
    @Before
    public void startRedmine() throws Exception {
        File dir = tmp.newFolder("redmine");
        String sample = new String(Files.readAllBytes(new File("stubs/servers/stubs/redmine/data/redmine.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dir, "redmine.json").toPath(), sample.replace("_65000", "_" + ptt.getPort()).getBytes(StandardCharsets.UTF_8));
        redmine = new RedmineServer(port, dir).start();
    }

    @After
    public void stopRedmine() {
        if (redmine != null) redmine.stop();
    }

    private int status(int id) {
        return redmine.issue(id).getAsJsonObject("status").get("id").getAsInt();
    }

    @Test
    public void listCloseByTagNoteAndAttachment() throws Exception {
        mainScreen();
        EmcFeature emc = feature(EmcFeature.class);
        assertTrue(emc.getManager() instanceof RedmineManagerAdapter);
        // alice's own task and the two of her group; the lamp's child is listed under its parent
        List<IOrder> root = emc.getManager().getTaskList(0).blockingGet();
        assertEquals(2, root.size());
        assertEquals(1, emc.getManager().getTaskList(2).blockingGet().size());

        emc.getManager().closeIssueById(1);
        await(() -> status(1) == 3);

        emc.getManager().updateIssueById(1, "gate oiled");
        await(() -> redmine.issue(1).toString().contains("gate oiled"));

        File photo = TaskManagerJobTest.externalFile(app, "gate.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", photo);
        emc.getManager().addAttachmentToOder(1, uri, "signature", true, 1.5f, "Carl Keeper", true);
        await(() -> redmine.issue(1).getAsJsonArray("attachments").size() == 1);
        assertEquals(5, status(1));

        emc.getManager().updateOrderStatus(3, R.string.redmine_status_in_progress, "52.52,13.40");
        await(() -> status(3) == 2 && redmine.issue(3).toString().contains("52.52,13.40"));
    }
}
