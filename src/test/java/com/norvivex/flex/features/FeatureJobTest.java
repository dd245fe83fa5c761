package com.norvivex.flex.features;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.NorvivexService;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl;
import com.norvivex.flex.service.managers.connection.ConnectionManagerInternalWraper;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.connection.RestServiceConnection;
import com.norvivex.flex.service.managers.feature.FeatureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import stubs.gateway.GatewayServer;
import stubs.ptt.PttServer;

/**
 * The app signed in as alice (user id 11) on the PTT server stand-in, whose ServerRecord points the app at the gateway
 * stand-in (srv_uri). Each job names the user and server flags that enable its features in FeaturesConfig; the
 * FeatureManager then creates and enables them as on a real sign-in. The connection starts behind the signing check
 * (Globals.useenc): at what ConnectionManagerImpl.connect guards, the reconnect loop and the gateway connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeatureJobTest {
    protected static final int ALICE = 11;
    protected static final int BOB = 12;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** the running test, for jobs whose flags differ from test to test */
    @Rule
    public TestName test = new TestName();

    protected Application app;
    protected PttServer ptt;
    protected GatewayServer gateway;
    protected ServiceController<NorvivexService> service;

    /** alice's key=value flags (her UserState config) */
    protected String aliceFlags() {
        return "";
    }

    /** bob's key=value flags */
    protected String bobFlags() {
        return "";
    }

    /** further users of the PTT stand-in: lines of its users file */
    protected String moreUsers() throws Exception {
        return "";
    }

    /** the server's key=value flags (ServerRecord config) */
    protected String serverFlags() {
        return "";
    }

    /** Lets a job change the gateway's data (seed.json, updates) before the gateway starts. */
    protected void gatewayData(File dir) throws Exception {
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setImei("358240051111110");
        File data = tmp.newFolder("gateway");
        copy(new File("stubs/servers/stubs/gateway/data").toPath(), data.toPath());
        Files.write(new File(data, "users.json").toPath(), ("[{\"id\":11,\"server_id\":1,\"password\":\"" + sha1("alice-pw")
                + "\",\"name\":\"alice\",\"roles\":[\"user\"]},{\"id\":12,\"server_id\":1,\"password\":\"" + sha1("bob-pw")
                + "\",\"name\":\"bob\",\"roles\":[\"user\",\"dispatcher\"]}]").getBytes(StandardCharsets.UTF_8));
        gatewayData(data);
        gateway = new GatewayServer(0, data, 0).start();
        File users = tmp.newFile("users.txt");
        Files.write(users.toPath(), ("alice " + sha1("alice-pw") + " 11 " + aliceFlags() + "\nbob " + sha1("bob-pw") + " 12 "
                + bobFlags() + "\n" + moreUsers() + "@server srv_uri=" + gatewayUrl() + " " + serverFlags() + "\n").getBytes(StandardCharsets.UTF_8));
        ptt = new PttServer("127.0.0.1", 0, users, new File("stubs/servers/stubs/ptt/channels.txt"), true).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "127.0.0.1")
                .putString("port", String.valueOf(ptt.getPort())).commit();

        ServiceManagers.createInstance(app);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                com.norvivex.connectiongateway.GatewayService.class), Robolectric.buildService(
                com.norvivex.connectiongateway.GatewayService.class).create().get().onBind(new android.content.Intent()));
        service = Robolectric.buildService(NorvivexService.class).create();
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", ptt.getPort(), "alice", sha1("alice-pw"), "358240051111110", "");
        ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);
        cm.connect(config);
        ConnectionManagerImpl impl = (ConnectionManagerImpl) ((ConnectionManagerInternalWraper) cm).sConnectionManager;
        impl.mReconnectLoop.start(app, config);
        impl.restServiceSubject.onNext(new RestServiceConnection(app, config));
        await(() -> cm.getConnectionState().getState() == IConnectionState.State.Synchronised);
    }

    @After
    public void signOut() {
        ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);
        if (cm != null) {
            cm.stopMachine();
        }
        service.destroy();
        ptt.stop();
        gateway.stop();
    }

    protected String gatewayUrl() {
        return "http://127.0.0.1:" + gateway.port();
    }

    protected static <T extends IFeature> T feature(Class<T> c) {
        return ServiceManagers.get(FeatureManager.class).getFeature(c);
    }

    protected static boolean enabled(Class<? extends IFeature> c) {
        return ServiceManagers.get(FeatureManager.class).isFeatureEnabled(c);
    }

    /** The main screen, and the drawer entry of a feature opened on it the way the drawer opens it. */
    protected MainDrawerActivity mainScreen() {
        return Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
    }

    protected static Fragment open(MainDrawerActivity main, Class<? extends IFeature> c) {
        IAction action = feature(c).getDrawerAction();
        Fragment before = content(main);
        main.handleAction(action);
        // the drawer hands its state to the screen after a 20 ms debounce
        try {
            await(() -> content(main) != before && action.getFragment().getClazz().equals(content(main).getClass().getName()));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return content(main);
    }

    /** The screen's content fragment. */
    protected static Fragment content(MainDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(com.norvivex.flex.airsys.R.id.frmContent);
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A call to the gateway as bob (a dispatcher), as the dispatcher's console makes it. */
    protected String gatewayAsBob(String method, String path, String json) {
        try {
            String token = http("POST", "/api/sessions", "{\"id\":12,\"password\":\"" + sha1("bob-pw") + "\",\"server_id\":1}", null);
            token = com.google.gson.JsonParser.parseString(token).getAsJsonObject().get("token").getAsString();
            return http(method, path, json, token);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String http(String method, String path, String json, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(gatewayUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** bob on a dispatcher console: a plain client of the PTT server (TLS, the app's framing, sign-in, notifications). */
    protected static class Dispatcher implements AutoCloseable {
        static final int NOTIFICATION = 41;
        final SSLSocket socket;
        final DataInputStream in;
        final DataOutputStream out;

        public Dispatcher(int port) throws Exception {
            this(port, "bob", "bob-pw");
        }

        public Dispatcher(int port, String user, String password) throws Exception {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {
                }

                public void checkServerTrusted(X509Certificate[] c, String a) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            send(0, NorvivexProto.Version.newBuilder().setVersion(1).build());
            send(2, NorvivexProto.Authenticate.newBuilder().setUsername(user).setPassword(sha1(password)).build());
            readUntil(5);
        }

        public synchronized void send(int type, MessageLite m) throws IOException {
            byte[] b = m.toByteArray();
            out.writeShort(type);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        /** Sends a notification of the type with its config (key, value, ...) to alice. */
        public void notifyAlice(String type, String... config) throws IOException {
            NorvivexProto.Notification.Builder n = NorvivexProto.Notification.newBuilder().setType(type).addUserId(ALICE);
            for (int i = 0; i < config.length; i += 2) {
                n.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(config[i]).setValue(config[i + 1]));
            }
            send(NOTIFICATION, n.build());
        }

        public byte[] readUntil(int wanted) throws IOException {
            while (true) {
                int type = in.readUnsignedShort();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                if (type == wanted) {
                    return b;
                }
            }
        }

        /** Reads notifications until one of the type arrives. */
        public NorvivexProto.Notification awaitNotification(String type) throws IOException {
            while (true) {
                NorvivexProto.Notification n = NorvivexProto.Notification.parseFrom(readUntil(NOTIFICATION));
                if (type.equals(n.getType())) {
                    return n;
                }
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
