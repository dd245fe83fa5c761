package com.norvivex.flex.app.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.PermissionsActivity;
import com.norvivex.flex.service.NorvivexService;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl;
import com.norvivex.flex.service.managers.connection.ConnectionManagerInternalWraper;
import com.norvivex.flex.service.managers.connection.IConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.ptt.PttServer;

/**
 * The app as a user meets it: started from the launcher on the login screen, with the PTT server stand-in running
 * in-process and the app's server/port settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreensTest {

    protected Application app;
    protected PttServer server;
    protected ActivityController<LoginActivity> login;
    protected ServiceController<NorvivexService> service;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PttServer("127.0.0.1", 0, new File("stubs/servers/stubs/ptt/users.txt"),
                new File("stubs/servers/stubs/ptt/channels.txt"), true).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putBoolean("userphrase_save_ask", false).putBoolean("prefs_allow_log_ask", false).commit();
        // a device has an Android id (the login's device key falls back to it where the phone gives no IMEI)
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(PermissionsActivity.Companion.checkPermissions(app).toArray(new String[0]));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LoginActivity.class.getName());
        login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
    }

    @After
    public void stopApp() {
        ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);
        if (cm != null) {
            cm.stopMachine();
        }
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /** Types the login and presses Sign in; the permission screen answers, then the service gets the CONNECT command. */
    protected void signIn(String user, String password) throws Exception {
        ((EditText) login.get().findViewById(R.id.etUser)).setText(user);
        ((EditText) login.get().findViewById(R.id.etPassword)).setText(password);
        login.get().findViewById(R.id.btnSignIn).performClick();
        ShadowActivity shadow = shadowOf(login.get());
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult permissions = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), permissions.intent.getComponent().getClassName());
        // every permission is granted, so the permission screen finishes at once
        assertTrue(Robolectric.buildActivity(PermissionsActivity.class, permissions.intent).setup().get().isFinishing());
        shadow.receiveResult(permissions.intent, Activity.RESULT_OK, null);
        // the launcher start logged out first (no auto-login): the CONNECT follows
        Intent connect = shadowOf(app).getNextStartedService();
        while (connect != null && "tasstaclient.action.LOGOUT".equals(connect.getAction())) {
            connect = shadowOf(app).getNextStartedService();
        }
        assertEquals("tasstaclient.action.CONNECT", connect.getAction());
        service = Robolectric.buildService(NorvivexService.class, connect).create().startCommand(0, 1);
    }

    /**
     * ConnectionManagerImpl.connect stops at the signing check (Globals.useenc) in this build; this starts what it
     * guards: the app's ReconnectLoop with the ConnectionConfig the service handed to connect.
     */
    protected void startGuardedConnection() {
        ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);
        ConnectionManagerImpl impl = (ConnectionManagerImpl) ((ConnectionManagerInternalWraper) cm).sConnectionManager;
        impl.mReconnectLoop.start(app, cm.getConnectionConfig());
    }

    /** Signs in and waits for the main screen that the login screen starts once synchronised. */
    protected ActivityController<MainDrawerActivity> signInToMainScreen(String user, String password) throws Exception {
        signIn(user, password);
        startGuardedConnection();
        await(() -> state() == IConnectionState.State.Synchronised && shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent main = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.get().isFinishing());
        return Robolectric.buildActivity(MainDrawerActivity.class, main).setup();
    }

    protected static IConnectionState.State state() {
        return ServiceManagers.get(ConnectionManager.class).getConnectionState().getState();
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
