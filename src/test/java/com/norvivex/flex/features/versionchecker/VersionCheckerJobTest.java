package com.norvivex.flex.features.versionchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.LoginActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.service.connection.ConnectionNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class VersionCheckerJobTest extends FeatureJobTest {

    /** The gateway offers 9.0.0, newer than the app; the first test's gateway forces its installation. */
    @Override
    protected void gatewayData(File dir) throws Exception {
        Files.write(new File(dir, "updates/tfa/production/9.0.0.apk").toPath(), "the new app".getBytes(StandardCharsets.UTF_8));
        if (test.getMethodName().startsWith("aForced")) {
            File seed = new File(dir, "seed.json");
            String json = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
            Files.write(seed.toPath(), json.replace("\"force_install\": false", "\"force_install\": true").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aForcedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        VersionCheckerActivity screen = start();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tfa-9.0.0.apk");
        await(() -> apk.exists() && shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("the new app", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUpdateThatIsNotForcedLeadsToTheLogin() throws Exception {
        VersionCheckerActivity screen = start();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateFromTheConnectionNotificationIsDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = downloads("tfa-9.0.0.apk");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> updateAction(shadowOf(nm).getNotification(ConnectionNotification.NOTIFICATION_ID)) != null);
        Intent update = shadowOf(updateAction(shadowOf(nm).getNotification(ConnectionNotification.NOTIFICATION_ID))).getSavedIntent();
        shadowOf(app).clearNextStartedActivities();
        service.withIntent(update).startCommand(0, 2);
        await(() -> apk.exists() && shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("the new app", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    private PendingIntent updateAction(Notification n) {
        for (Notification.Action a : n == null || n.actions == null ? new Notification.Action[0] : n.actions) {
            if (a.title.toString().equals(app.getString(R.string.notification_action_update))) return a.actionIntent;
        }
        return null;
    }

    /** A file of a device's shared storage, mounted, with its Download folder (Robolectric keeps them apart, unmounted). */
    private File downloads(String name) throws Exception {
        Path storage = tmp.newFolder("storage").toPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** The way the login screen sends the user here: the gateway known, no automatic login. */
    private VersionCheckerActivity start() throws Exception {
        downloads("");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("srv_uri", gatewayUrl()).commit();
        shadowOf(app).clearNextStartedActivities();
        VersionCheckerActivity.show(app);
        return Robolectric.buildActivity(VersionCheckerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }
}
