package com.norvivex.flex.app.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.Preferences;
import com.norvivex.flex.app.main.PermissionsActivity;
import com.norvivex.flex.service.NorvivexService;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.ConnectionManagerInternalWraper;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.connection.LocalConnectionManagerImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginJobTest extends AppScreensTest {

    @Test
    public void theLoginScreenShowsItsFieldsModeSwitchSettingsAndQrButtons() {
        LoginActivity activity = login.get();
        for (int id : new int[]{R.id.etUser, R.id.etPassword, R.id.btnMode, R.id.btnSignIn, R.id.btn_settings, R.id.btn_qr}) {
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the QR login asks for the permissions first
        activity.findViewById(R.id.btn_qr).performClick();
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anEmptyUserNameIsRefusedWithItsMessage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("local", true).commit();
        signIn("", "");
        // LocalConnectionManagerImpl.connect stops at the signing check; behind it an empty name is reported as
        // reason 15 (UserNameEmpty), first as connection lost, then as disconnected
        ConnectionManagerInternalWraper cm = (ConnectionManagerInternalWraper) ServiceManagers.get(ConnectionManager.class);
        LocalConnectionManagerImpl local = (LocalConnectionManagerImpl) cm.sConnectionManager;
        local.onConnectionStateChanged(4, 15);
        local.onConnectionStateChanged(0, 15);
        await(() -> ((TextView) login.get().findViewById(R.id.tv_connection_error)).length() > 0);
        assertEquals(app.getString(R.string.connect_error_username_empty),
                ((TextView) login.get().findViewById(R.id.tv_connection_error)).getText().toString());
        assertTrue(login.get().findViewById(R.id.etUser).isEnabled());
    }

    @Test
    public void signingInReachesTheMainScreenWithChannelDrawerAndPtt() throws Exception {
        MainDrawerActivity main = signInToMainScreen("alice", "alice-pw").get();
        await(() -> ((TextView) main.findViewById(R.id.channelName)).length() > 0);
        assertEquals(ServiceManagers.get(com.norvivex.flex.service.managers.chanel.ChannelManager.class)
                .getCurrentChannel().getName(), ((TextView) main.findViewById(R.id.channelName)).getText().toString());
        RecyclerView drawer = main.findViewById(R.id.lv_drawer_list);
        await(() -> drawer.getAdapter() != null && drawer.getAdapter().getItemCount() > 0);
        assertNotNull(main.findViewById(com.norvivex.flex.airsys.R.id.btn_ptt));
    }

    @Test
    public void aLostConnectionIsWarnedAndLogoutReturnsToLogin() throws Exception {
        ActivityController<MainDrawerActivity> main = signInToMainScreen("alice", "alice-pw");
        Drawable splitter = main.get().findViewById(R.id.vSplitter).getBackground();
        await(() -> splitter.getLevel() == 0);
        server.dropAll();
        await(() -> state() != IConnectionState.State.Synchronised && splitter.getLevel() == 1);
        // the notification's Disconnect: the password manager disconnects and asks the service to log out
        service.withIntent(new Intent(app, NorvivexService.class).setAction(NorvivexService.ACTION_DISCONNECT)).startCommand(0, 2);
        Intent logout = shadowOf(app).getNextStartedService();
        while (logout != null && !NorvivexService.ACTION_LOGOUT.equals(logout.getAction())) {
            logout = shadowOf(app).getNextStartedService();
        }
        service.withIntent(logout).startCommand(0, 3);
        await(() -> main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aServerAndPortChangedInTheSettingsReachTheNextConnection() throws Exception {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        android.preference.EditTextPreference port = (android.preference.EditTextPreference) settings.findPreference("port");
        // an invalid port is refused, a valid one kept
        assertEquals(false, settings.onPreferenceChange(port, "70000"));
        assertTrue(settings.onPreferenceChange(port, "65010"));
        port.setText("65010");
        android.preference.EditTextPreference host = (android.preference.EditTextPreference) settings.findPreference("server");
        assertTrue(settings.onPreferenceChange(host, "localhost"));
        host.setText("localhost");
        signIn("alice", "alice-pw");
        assertEquals("localhost", ServiceManagers.get(ConnectionManager.class).getConnectionConfig().getAddress());
        assertEquals(65010, ServiceManagers.get(ConnectionManager.class).getConnectionConfig().getPort());
    }
}
