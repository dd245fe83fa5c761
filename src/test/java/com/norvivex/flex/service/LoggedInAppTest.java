package com.norvivex.flex.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl;
import com.norvivex.flex.service.managers.connection.ConnectionManagerInternalWraper;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import stubs.ptt.PttServer;

/**
 * The app with NorvivexService created, logged in as alice on the PTT server stand-in. It starts behind the signing check (Globals.useenc): at the
 * connection manager's ReconnectLoop with a ConnectionConfig, as ConnectionManagerImpl.connect would of a genuine build.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInAppTest {

    protected Application app;
    protected PttServer server;
    protected ServiceController<NorvivexService> service;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** alice's key=value user flags besides those of the stand-in's users file (features the job needs) */
    protected String aliceFlags() {
        return "";
    }

    /** The stand-in's users (and their flags); a job test may give its own. */
    protected File usersFile() throws Exception {
        File users = tmp.newFile("users.txt");
        List<String> lines = Files.readAllLines(new File("stubs/servers/stubs/ptt/users.txt").toPath());
        lines.replaceAll(l -> l.startsWith("alice ") ? l + " " + aliceFlags() : l);
        Files.write(users.toPath(), lines);
        return users;
    }

    /** Whether the stand-in forces TCP (no UDP voice or video). */
    protected boolean forceTcp() {
        return true;
    }

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServiceManagers.createInstance(app);
        // the service starts the managers and registers the device receivers, as when the app starts it
        service = Robolectric.buildService(NorvivexService.class).create();
        server = new PttServer("127.0.0.1", 0, usersFile(), new File("stubs/servers/stubs/ptt/channels.txt"), forceTcp()).start();
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", server.getPort(), "alice", sha1("alice-pw"), "358240051111110", "");
        ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);
        cm.connect(config);
        ((ConnectionManagerImpl) ((ConnectionManagerInternalWraper) cm).sConnectionManager).mReconnectLoop.start(app, config);
        await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState()
                == IConnectionState.State.Synchronised);
    }

    @After
    public void logOut() {
        ServiceManagers.get(ConnectionManager.class).stopMachine();
        server.stop();
        service.destroy();
    }

    protected static PttManager ptt() {
        return ServiceManagers.get(PttManager.class);
    }

    /** PTT requested and granted by the server (its PttUpdate names our session). */
    protected void awaitTalking() throws InterruptedException {
        await(() -> ptt().isPttRequested() && ptt().getPttState().getGranted() == PttState.GRANTED);
    }

    protected void awaitReleased() throws InterruptedException {
        await(() -> !ptt().isPttRequested() && ptt().getPttState().getGranted() != PttState.GRANTED);
    }

    /** Runs the main looper (where the managers work) until the condition holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
