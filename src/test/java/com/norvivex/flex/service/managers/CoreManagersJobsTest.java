package com.norvivex.flex.service.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.service.GroupProtocolHandler;
import com.norvivex.flex.service.NorvivexProtocol.MessageType;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.connection.ReconnectLoop;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.notification.INotificationObserver;
import com.norvivex.flex.service.managers.transfer.TransferManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.app.StateLossDialogFragment;
import com.norvivex.flex.features.individual_call.IndividualCallFeature;
import com.norvivex.flex.features.mute.MuteFeature;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;
import com.norvivex.flex.service.managers.store.StoreManager;
import com.norvivex.flex.service.managers.store.beans.ListenChannel;
import com.norvivex.flex.service.managers.store.beans.MuteChannel;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.ptt.FileServer;
import stubs.ptt.PttServer;

/**
 * The jobs of the domain managers, fed with protocol messages the way NorvivexProtocol feeds them (through the
 * feature manager's protocol handler) and with settings, on the managers the app creates (ServiceManagers).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreManagersJobsTest {

    private Application app;
    private GroupProtocolHandler handler;

    @Before
    public void startManagers() {
        app = RuntimeEnvironment.getApplication();
        ServiceManagers.createInstance(app);
        ServiceManagers.start(app, false);
        handler = ServiceManagers.get(FeatureManager.class).getProtocolHandler();
    }

    @After
    public void stopManagers() {
        ServiceManagers.stop();
    }

    private void feed(MessageType type, MessageLite message) {
        handler.handleMessage(type, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NorvivexProto.KeyValue kv(String k, String v) {
        return NorvivexProto.KeyValue.newBuilder().setKey(k).setValue(v).build();
    }

    private void channel(int id, String name) {
        feed(MessageType.ChannelState, NorvivexProto.ChannelState.newBuilder().setChannelId(id).setParent(0)
                .setName(name).addConfig(kv("no_ptt_queue", "1")).build());
        // a channel stays hidden until the server says the user may enter it
        feed(MessageType.PermissionQuery, NorvivexProto.PermissionQuery.newBuilder().setChannelId(id).setPermissions(1 << 2).build());
    }

    @Test
    public void channelListFollowsChannelStateRemoveAndPermissions() {
        ChannelManager channels = ServiceManagers.get(ChannelManager.class);
        feed(MessageType.ChannelState, NorvivexProto.ChannelState.newBuilder().setChannelId(0).setName("Root").build());
        channel(1, "Alpha");
        channel(2, "Bravo");
        channel(3, "Charlie");
        assertEquals("Alpha", channels.getChannel(1).getName());

        // a later state changes the name and config of the known channel
        feed(MessageType.ChannelState, NorvivexProto.ChannelState.newBuilder().setChannelId(1).setName("Alpha 1").build());
        assertEquals("Alpha 1", channels.getChannel(1).getName());

        feed(MessageType.ChannelRemove, NorvivexProto.ChannelRemove.newBuilder().setChannelId(2).build());
        assertNull(channels.getChannel(2));

        // a channel the user may not enter leaves the list; one it may enter stays
        feed(MessageType.PermissionQuery, NorvivexProto.PermissionQuery.newBuilder().setChannelId(3).setPermissions(0).build());
        assertNull(channels.getChannel(3));
        assertTrue(channels.getChannel(1).canEnter());
    }

    @Test
    public void userListAndPresenceFollowUserStateAndRemove() {
        channel(1, "Alpha");
        channel(2, "Bravo");
        UserManager users = ServiceManagers.get(UserManager.class);
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(7).setUserId(11).setName("alice")
                .setChannelId(1).build());
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(8).setUserId(12).setName("bob")
                .setChannelId(1).setMute(true)
                .setGeoPoint(NorvivexProto.GeoPoint.newBuilder().setLat(52123456).setLon(-1234567).setTime(1000)).build());
        // the server's sync names the current user by session
        feed(MessageType.ServerSync, NorvivexProto.ServerSync.newBuilder().setSession(7).build());
        assertEquals(11, users.getCurrentUser().getId());

        User bob = users.getUser(12);
        assertTrue(bob.isOnline());
        assertTrue(bob.isMuted());
        assertEquals(52.123456, bob.getGeoPoint().getLatitude(), 1e-9);
        assertEquals(-1.234567, bob.getGeoPoint().getLongitude(), 1e-9);
        assertEquals(1, bob.getChannel().getId());

        // listening and mute lists of the current user: -(c+1) clears channel c
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(7).setUserId(11)
                .addListeningChannels(2).addMuteChannels(2).build());
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(7).setUserId(11)
                .addMuteChannels(-3).build());

        // leaving the server: offline, outside any channel; removing the account drops it from the list
        feed(MessageType.UserRemove, NorvivexProto.UserRemove.newBuilder().setSession(8).build());
        assertFalse(bob.isOnline());
        feed(MessageType.UserRemove, NorvivexProto.UserRemove.newBuilder().setUserId(12).build());
        assertNull(users.getUser(12));
        assertEquals(1, users.getUsers().size());
    }

    @Test
    public void serverNotificationsReachTheObserversWithTheirActor() {
        List<String> got = new ArrayList<>();
        ServiceManagers.registerObserver(new INotificationObserver() {
            @Override
            public void onServerNotificationReceived(String type, HashMap<String, String> config, User actor) {
                got.add(type + " " + config + " " + actor.getName());
            }

            @Override
            public void onServerNotificationReceived(String type, byte[] data, User actor) {
                got.add(type + " data " + new String(data, StandardCharsets.UTF_8));
            }
        });
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(7).setUserId(11).setName("alice").build());
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(8).setUserId(12).setName("bob").build());
        feed(MessageType.ServerSync, NorvivexProto.ServerSync.newBuilder().setSession(7).build());

        feed(MessageType.Notification, NorvivexProto.Notification.newBuilder().setType("CALL_ME").setActor(12)
                .addConfig(kv("state", "1")).build());
        feed(MessageType.Notification, NorvivexProto.Notification.newBuilder().setType("VOICE").setActor(12)
                .addConfig(kv("state", "1")).setData(com.google.protobuf.ByteString.copyFromUtf8("x")).build());
        // without a known actor nobody is told
        feed(MessageType.Notification, NorvivexProto.Notification.newBuilder().setType("ORPHAN").build());

        assertEquals(3, got.size());
        assertEquals("CALL_ME {state=1} bob", got.get(0));
        assertEquals("VOICE data x", got.get(2));
    }

    @Test
    public void featuresFollowTheServerAndUserFlags() {
        feed(MessageType.ServerRecord, NorvivexProto.ServerRecord.newBuilder().setId(1)
                .addConfig(kv("allow_individual_calls", "1")).build());
        // the user may mute but not call: the call feature needs the server's and the user's flag
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(7).setUserId(11).setName("alice")
                .addConfig(kv("allow_mute", "1")).addConfig(kv("allow_individual_call", "0")).build());
        feed(MessageType.ServerSync, NorvivexProto.ServerSync.newBuilder().setSession(7).build());
        FeatureManager features = ServiceManagers.get(FeatureManager.class);
        assertNotNull(features.getFeature(MuteFeature.class));
        assertNull(features.getFeature(IndividualCallFeature.class));

        // a new user flag, then the next sync, turns the feature on
        feed(MessageType.UserState, NorvivexProto.UserState.newBuilder().setSession(7).setUserId(11)
                .addConfig(kv("allow_individual_call", "1")).build());
        features.serverSync(ServiceManagers.get(UserManager.class).getCurrentUser(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(features.getFeature(IndividualCallFeature.class));
    }

    public static class AskDialog extends StateLossDialogFragment {
    }

    @Test
    public void modalDialogsQueueOnTheirScreen() {
        IFlexDialogManager dialogs = ServiceManagers.get(IFlexDialogManager.class);
        dialogs.bringToFront();
        assertTrue(dialogs.addDialog(AskDialog.class));
        assertFalse(dialogs.addDialog(AskDialog.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FlexDialogActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<FlexDialogActivity> screen = Robolectric.buildActivity(FlexDialogActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("AskDialog"));

        dialogs.removeDialog(AskDialog.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertFalse(dialogs.showingDialog(AskDialog.class));
    }

    @Test
    public void mutedAndListenedChannelsStayInTheLocalDatabase() {
        ServiceManagers.get(StoreManager.class).getStore().put(new MuteChannel(2, 11, 1));
        ServiceManagers.get(StoreManager.class).getStore().put(new ListenChannel(3, 11, 1));
        ServiceManagers.stop();
        ServiceManagers.start(app, false);

        StoreManager store = ServiceManagers.get(StoreManager.class);
        assertEquals(2, store.getStore().query(MuteChannel.class).withSelection(MuteChannel.getSelectionString(11, 1)).get().getChannelId());
        assertNull(store.getStore().query(MuteChannel.class).withSelection(MuteChannel.getSelectionString(12, 1)).get());
        assertNotNull(store.getStore().query(ListenChannel.class).withSelection(ListenChannel.getSelectionString(3, 11, 1)).get());
    }

    @Test
    public void uploadsAndDownloadsThroughTheFileEndpointsWithNotifications() throws Exception {
        File dir = new File("stubs/servers/stubs/ptt");
        PttServer server = new PttServer("127.0.0.1", 0, new File(dir, "users.txt"), new File(dir, "channels.txt"), true).start();
        FileServer files = server.startFiles("127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ft_port_b", "" + files.getPort()).commit();
        ReconnectLoop loop = new ReconnectLoop(ServiceManagers::onConnectionStateChanged);
        try {
            loop.start(app, new ConnectionConfig("127.0.0.1", server.getPort(), "alice", sha1("alice-pw"), "358240051111110", ""));
            await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState()
                    == IConnectionState.State.Synchronised);

            TransferManager transfer = ServiceManagers.get(TransferManager.class);
            AtomicReference<String> uploaded = new AtomicReference<>();
            transfer.uploadData("hello".getBytes(StandardCharsets.UTF_8), "text/plain", "note.txt", new TransferManager.UploadObserver() {
                public boolean isSilent() { return false; }
                public void onFinish(String data) { uploaded.set(data); }
                public void onError() { uploaded.set("error"); }
            });
            await(() -> uploaded.get() != null);
            assertNotEquals("error", uploaded.get());

            File out = new File(app.getCacheDir(), "note-copy.txt");
            AtomicReference<String> downloaded = new AtomicReference<>();
            transfer.downloadFile(uploaded.get(), out.getPath(), new TransferManager.DownloadObserver() {
                public boolean isSilent() { return false; }
                public void onFinish(String path, String mime) { downloaded.set(path + " " + mime); }
                public void onError() { downloaded.set("error"); }
            });
            await(() -> downloaded.get() != null);
            assertEquals("note-copy.txt text/plain", downloaded.get());
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            loop.logout();
            loop.stop();
            files.stop();
            server.stop();
        }
    }

    @Test
    public void aFailedDownloadKeepsItsErrorNotificationWhenTheNextTransferRuns() throws Exception {
        File dir = new File("stubs/servers/stubs/ptt");
        PttServer server = new PttServer("127.0.0.1", 0, new File(dir, "users.txt"), new File(dir, "channels.txt"), true).start();
        FileServer files = server.startFiles("127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ft_port_b", "" + files.getPort()).commit();
        ReconnectLoop loop = new ReconnectLoop(ServiceManagers::onConnectionStateChanged);
        try {
            loop.start(app, new ConnectionConfig("127.0.0.1", server.getPort(), "alice", sha1("alice-pw"), "358240051111110", ""));
            await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState()
                    == IConnectionState.State.Synchronised);

            TransferManager transfer = ServiceManagers.get(TransferManager.class);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            transfer.downloadFile("file-404", new File(app.getCacheDir(), "missing.txt").getPath(), new TransferManager.DownloadObserver() {
                public boolean isSilent() { return false; }
                public void onFinish(String path, String mime) { }
                public void onError() { }
            });
            await(() -> titled(nm, R.string.file_transfer_download_error));

            AtomicReference<String> uploaded = new AtomicReference<>();
            transfer.uploadData("hello".getBytes(StandardCharsets.UTF_8), "text/plain", "note.txt", new TransferManager.UploadObserver() {
                public boolean isSilent() { return false; }
                public void onFinish(String data) { uploaded.set(data); }
                public void onError() { uploaded.set("error"); }
            });
            await(() -> titled(nm, R.string.file_transfer_uploaded));
            assertTrue(titled(nm, R.string.file_transfer_download_error));
        } finally {
            loop.logout();
            loop.stop();
            files.stop();
            server.stop();
        }
    }

    private boolean titled(NotificationManager nm, int title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (app.getString(title).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    private static void assertNotEquals(String unexpected, String actual) {
        assertFalse(unexpected.equals(actual));
    }

    /** Runs the main looper until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
