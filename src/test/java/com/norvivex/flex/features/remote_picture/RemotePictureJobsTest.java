package com.norvivex.flex.features.remote_picture;

import static com.norvivex.flex.features.ptv_norvivex.MediaPeer.whileAppRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.ptv_norvivex.MediaPeer;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import stubs.ptt.FileServer;

/**
 * Pictures from a colleague's camera: alice (the app) and bob (a plain protocol client) are both picture masters
 * and providers. Requests and answers are REMOTE_PICTURE_* notifications; the picture goes through the PTT server's
 * file endpoints.
 */
public class RemotePictureJobsTest extends LoggedInAppTest {

    private CallPeer bob;
    private FileServer files;

    @Override
    protected File usersFile() throws Exception {
        return MediaPeer.usersFile(Files.createTempDirectory("picture").toFile(),
                "@server allow_individual_calls=1 ambience_listening=1",
                "picture_master=1 picture_provider=1", "picture_master=1 picture_provider=1", "");
    }

    @Before
    public void bobLogsIn() throws Exception {
        // as on a device, the public folders (Downloads) lie in the external storage, which the file provider shares
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        files = server.startFiles("127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ft_port_b", String.valueOf(files.getPort())).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> users().getUser(bob.userId) != null && users().getUser(bob.userId).isOnline());
    }

    @After
    public void bobLeaves() throws Exception {
        bob.close();
        ShadowCamera.clearCameraInfo();
    }

    private static UserManager users() {
        return ServiceManagers.get(UserManager.class);
    }

    private static RemotePictureFeature feature() {
        return ServiceManagers.get(FeatureManager.class).getFeature(RemotePictureFeature.class);
    }

    private static IFlexDialogManager dialogs() {
        return ServiceManagers.get(IFlexDialogManager.class);
    }

    private int alice() {
        return users().getCurrentUser().getId();
    }

    private static Map<String, String> config(NorvivexProto.Notification n) {
        Map<String, String> m = new HashMap<>();
        for (NorvivexProto.KeyValue kv : n.getConfigList()) m.put(kv.getKey(), kv.getValue());
        return m;
    }

    private void bobSends(String type, String... keyValues) throws Exception {
        NorvivexProto.Notification.Builder n = NorvivexProto.Notification.newBuilder().setType(type).addUserId(alice());
        for (int i = 0; i < keyValues.length; i += 2) {
            n.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(keyValues[i]).setValue(keyValues[i + 1]));
        }
        bob.send(CallPeer.NOTIFICATION, n.build());
    }

    /** The queued dialog as the dialog manager shows it: built with its arguments in a host screen. */
    private <T extends DialogFragment> T shown(Class<T> type, Bundle args) throws Exception {
        await(() -> dialogs().showingDialog((Class) type));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        T dialog = type.newInstance();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "dialog");
        idle();
        return dialog;
    }

    private byte[] https(String method, String path, byte[] body) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new com.norvivex.flex.service.LocalSSLTrustManager()}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + files.getPort() + path).openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
        }
        return got.toByteArray();
    }

    @Test
    public void aliceAsksBobsBackCameraAndViewsThePicture() throws Exception {
        User user = users().getUser(bob.userId);
        List<IAction> actions = feature().getActions(user);
        assertEquals(R.string.feature_user_remote_picture_back_camera, actions.get(0).getTitle());
        actions.get(0).fire(app);

        NorvivexProto.Notification request = whileAppRuns(() -> bob.readNotification(RemotePictureManager.REQUEST));
        assertEquals("0", config(request).get(RemotePictureManager.FRONT));
        assertTrue(feature().getManager().isRemotePictureRequested(bob.userId));
        assertNull(feature().getActions(user)); // no second request while one is pending

        // bob accepts, takes the picture and puts it on the file endpoints
        bobSends(RemotePictureManager.ANSWER, RemotePictureManager.RESULT, "ACCEPT");
        String path = new String(https("PUT", "/put/bob.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9}));
        bobSends(RemotePictureManager.PICTURE, RemotePictureManager.PATH, path, RemotePictureManager.MIME, "image/jpeg");

        await(() -> dialogs().showingDialog(RemotePictureReceivedFragment.class));
        RemotePictureManager manager = feature().getManager();
        assertEquals("bob", manager.getPictureUserName());
        assertEquals("image/jpeg", manager.getPictureMime());
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), manager.getPictureFilePath());
        assertEquals(6, picture.length());
        assertFalse(manager.isRemotePictureRequested(bob.userId));

        RemotePictureReceivedFragment viewer = shown(RemotePictureReceivedFragment.class, null);
        assertTrue(((android.widget.EditText) viewer.requireView().findViewById(R.id.et_text)).getHint().toString().contains("bob"));
        viewer.requireView().findViewById(R.id.btn_yes).performClick();
        idle();
        assertFalse(dialogs().showingDialog(RemotePictureReceivedFragment.class));
    }

    @Test
    public void bobsRequestIsAcceptedAndAlicesCameraPictureReachesHim() throws Exception {
        bobSends(RemotePictureManager.REQUEST, RemotePictureManager.FRONT, "0");
        Bundle args = new Bundle();
        args.putInt(RemotePictureIncomingAcceptDialog.USERID, bob.userId);
        RemotePictureIncomingAcceptDialog ask = shown(RemotePictureIncomingAcceptDialog.class, args);
        ask.requireView().findViewById(R.id.btn_yes).performClick();

        assertEquals("ACCEPT", config(whileAppRuns(() -> bob.readNotification(RemotePictureManager.ANSWER))).get(RemotePictureManager.RESULT));
        NorvivexProto.Notification ready = whileAppRuns(() -> bob.readNotification(RemotePictureManager.PICTURE));
        // the picture alice's camera took lies at the path she gives
        https("GET", "/get/" + config(ready).get(RemotePictureManager.PATH), null);
        assertEquals("image/jpeg", config(ready).get(RemotePictureManager.MIME));
    }

    @Test
    public void aDeclinedRequestIsAnsweredSoAndAlwaysAcceptIsRemembered() throws Exception {
        bobSends(RemotePictureManager.REQUEST, RemotePictureManager.FRONT, "1");
        Bundle args = new Bundle();
        args.putInt(RemotePictureIncomingAcceptDialog.USERID, bob.userId);
        shown(RemotePictureIncomingAcceptDialog.class, args).requireView().findViewById(R.id.btn_no).performClick();
        assertEquals("REJECT", config(whileAppRuns(() -> bob.readNotification(RemotePictureManager.ANSWER))).get(RemotePictureManager.RESULT));

        // accepted once with "always accept" checked: the next request needs no dialog
        bobSends(RemotePictureManager.REQUEST, RemotePictureManager.FRONT, "0");
        RemotePictureIncomingAcceptDialog ask = shown(RemotePictureIncomingAcceptDialog.class, args);
        ((android.widget.CheckBox) ask.requireView().findViewById(R.id.checkbox)).setChecked(true);
        ask.requireView().findViewById(R.id.btn_yes).performClick();
        whileAppRuns(() -> bob.readNotification(RemotePictureManager.PICTURE));
        bobSends(RemotePictureManager.REQUEST, RemotePictureManager.FRONT, "0");
        assertEquals("ACCEPT", config(whileAppRuns(() -> bob.readNotification(RemotePictureManager.ANSWER))).get(RemotePictureManager.RESULT));
        assertFalse(dialogs().showingDialog(RemotePictureIncomingAcceptDialog.class));
    }

    @Test
    public void aRequestFromSomeoneNotAPictureMasterIsRefusedUnasked() throws Exception {
        CallPeer carol = new CallPeer(server.getPort(), "carol", "carol-pw");
        try {
            await(() -> users().getUser(carol.userId) != null);
            carol.send(CallPeer.NOTIFICATION, NorvivexProto.Notification.newBuilder().setType(RemotePictureManager.REQUEST)
                    .addUserId(alice()).build());
            assertEquals("REJECT", config(whileAppRuns(() -> carol.readNotification(RemotePictureManager.ANSWER))).get(RemotePictureManager.RESULT));
            assertFalse(dialogs().showingDialog(RemotePictureIncomingAcceptDialog.class));
        } finally {
            carol.close();
        }
    }
}
