package com.norvivex.flex.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvivex.flex.Settings;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.individual_call.IndividualCallFeature;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.NorvivexService;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Another app drives the service by its intent API and reads the .res replies and status broadcasts. */
public class NorvivexApiJobTest extends LoggedInAppTest implements NorvivexIntentAPI {

    @Before
    public void apiLogin() {
        service.withIntent(new Intent(NorvivexService.ACTION_API_LOGIN).setClass(app, NorvivexService.class)).startCommand(0, 2);
        idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private void send(Intent i) {
        app.sendBroadcast(i);
        idle();
    }

    @Test
    public void configureAnswersWithTheStoredSettings() {
        service.withIntent(new Intent(NorvivexService.ACTION_API_CONFIGURE).setClass(app, NorvivexService.class)
                .putExtra(NorvivexService.EXTRA_HOST, "127.0.0.1").putExtra(NorvivexService.EXTRA_PORT, 65001)
                .putExtra(NorvivexService.EXTRA_USERNAME, "bob").putExtra(NorvivexService.EXTRA_AUTOLOGIN, true)
                // auto-login holds only where the password is kept (Settings.autoLogin)
                .putExtra(NorvivexService.EXTRA_SAVE_USERPHRASE, true))
                .startCommand(0, 3);
        Intent res = lastBroadcast("com.norvivex.api.configure.res");
        assertNotNull(res);
        assertEquals("127.0.0.1", res.getStringExtra(NorvivexService.EXTRA_HOST));
        assertEquals("65001", String.valueOf(res.getExtras().get(NorvivexService.EXTRA_PORT)));
        assertEquals("bob", res.getStringExtra(NorvivexService.EXTRA_USERNAME));
        assertTrue(res.getBooleanExtra(NorvivexService.EXTRA_AUTOLOGIN, false));
        Settings settings = new Settings(app);
        assertEquals("127.0.0.1", settings.getServer());
        assertEquals("bob", settings.getUserName());
        // extras not given keep their stored values
        assertFalse(res.getBooleanExtra(NorvivexService.EXTRA_USEALIAS, true));
    }

    @Test
    public void logoutIsReportedOnTheStatusBroadcast() throws Exception {
        service.withIntent(new Intent(NorvivexService.ACTION_API_LOGOUT).setClass(app, NorvivexService.class)).startCommand(0, 3);
        await(() -> {
            Intent status = lastBroadcast(ServiceStatusObserver.ACTION_API_STATUS);
            return status != null && !status.getBooleanExtra(ServiceStatusObserver.EXTRA_API_CONNECTED, true);
        });
        Intent status = lastBroadcast(ServiceStatusObserver.ACTION_API_STATUS);
        int state = status.getIntExtra(ServiceStatusObserver.EXTRA_API_CONNECTION_STATE, -1);
        assertTrue(state == IConnectionState.State.Logout.ordinal() || state == IConnectionState.State.Dissconnected.ordinal());
    }

    @Test
    public void changeGroupAndListListeningGroups() throws Exception {
        send(new Intent(ACTION_CHANGE_GROUP).putExtra(EXTRA_GROUP, "field"));
        await(() -> ServiceManagers.get(UserManager.class).getCurrentUser().getChannel() != null
                && ServiceManagers.get(UserManager.class).getCurrentUser().getChannel().getId() == 2);

        send(new Intent(ACTION_LISTENING_GROUPS));
        Intent res = lastBroadcast(ACTION_LISTENING_GROUPS_RESP);
        assertNotNull(res);
        assertNotNull(res.getStringExtra(EXTRA_LISTENING_GROUPS));

        // an unknown group changes nothing
        send(new Intent(ACTION_CHANGE_GROUP).putExtra(EXTRA_GROUP, "no such group"));
        assertEquals(2, ServiceManagers.get(UserManager.class).getCurrentUser().getChannel().getId());
    }

    @Test
    public void selectCallAndClearTheCall() throws Exception {
        CallPeer bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> ServiceManagers.get(UserManager.class).getUsers().stream().anyMatch(u -> "bob".equals(u.getRealName())));
        send(new Intent(ACTION_SELECT).putExtra(EXTRA_NAME, "bob"));
        assertNotNull(NorvivexApiReceiver.selectedUser);
        assertEquals("bob", NorvivexApiReceiver.selectedUser.getRealName());

        // a call without a user extra calls the selected user
        send(new Intent(ACTION_CALL));
        IndividualCallFeature calls = ServiceManagers.get(FeatureManager.class).getFeature(IndividualCallFeature.class);
        await(() -> calls.getManager().getCall() != null);

        send(new Intent(ACTION_CLEAR_CALL));
        await(() -> calls.getManager().getCall() == null);
        bob.close();
    }

    @Test
    public void remoteListeningAnswerIsRepliedAfterASecond() throws Exception {
        send(new Intent(ACTION_API_REMOTE_LISTENING).putExtra(EXTRA_REMOTE_LISTENING_AUDIO_ACCEPT, true)
                .putExtra(EXTRA_REMOTE_LISTENING_AUDIO_USER, 12));
        assertNull(lastBroadcast(ACTION_API_REMOTE_LISTENING_RESPONSE));
        await(() -> lastBroadcast(ACTION_API_REMOTE_LISTENING_RESPONSE) != null);
        Intent res = lastBroadcast(ACTION_API_REMOTE_LISTENING_RESPONSE);
        assertTrue(res.getBooleanExtra(EXTRA_REMOTE_LISTENING_AUDIO_ACCEPT, false));
        assertEquals(12, res.getIntExtra(EXTRA_REMOTE_LISTENING_AUDIO_USER, 0));
        assertFalse("no video answer was given", res.hasExtra(EXTRA_REMOTE_LISTENING_VIDEO_ACCEPT));
    }
}
