package com.norvivex.flex.service;

// PENDING: moves to src/test/java when NorvivexService and the app core knot (ServiceManagersImpl, FeatureManager with
// FeaturesConfig, the features the receivers name) compile; see /work/notes/issue-4.md. Not compiled or run yet.

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.connection.ReconnectLoop;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import stubs.ptt.PttServer;

/**
 * The app with NorvivexService created, logged in as alice on the PTT server stand-in. It starts behind the signing check (Globals.useenc): at the
 * ReconnectLoop with a ConnectionConfig, as ConnectionManagerImpl.connect would of a genuine build.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInAppTest {

    protected Application app;
    protected PttServer server;
    protected ServiceController<NorvivexService> service;
    private ReconnectLoop loop;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServiceManagers.createInstance(app);
        // the service starts the managers and registers the device receivers, as when the app starts it
        service = Robolectric.buildService(NorvivexService.class).create();
        server = new PttServer("127.0.0.1", 0, usersFile(),
                new File("stubs/servers/stubs/ptt/channels.txt"), forceTcp()).start();
        loop = new ReconnectLoop(ServiceManagers::onConnectionStateChanged);
        loop.start(app, new ConnectionConfig("127.0.0.1", server.getPort(), "alice", sha1("alice-pw"), "358240051111110", ""));
        await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState()
                == IConnectionState.State.Synchronised);
    }

    /** The stand-in's users (and their flags); a job test may give its own. */
    protected File usersFile() throws Exception {
        return new File("stubs/servers/stubs/ptt/users.txt");
    }

    /** Whether the stand-in forces TCP (no UDP voice or video). */
    protected boolean forceTcp() {
        return true;
    }

    @After
    public void logOut() {
        loop.logout();
        loop.stop();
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
