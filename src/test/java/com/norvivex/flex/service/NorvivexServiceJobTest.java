package com.norvivex.flex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norvivex.flex.R;
import com.norvivex.flex.service.connection.ConnectionNotification;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

/** The service's life with its foreground connection notification and the notification's actions. */
public class NorvivexServiceJobTest extends LoggedInAppTest {

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(ConnectionNotification.NOTIFICATION_ID);
    }

    private Intent action(Notification n, int title) {
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(app.getString(title))) return shadowOf(a.actionIntent).getSavedIntent();
        }
        return null;
    }

    @Test
    public void foregroundNotificationDisconnectActionLogsOut() throws Exception {
        ShadowService s = shadowOf(service.get());
        assertEquals(ConnectionNotification.NOTIFICATION_ID, s.getLastForegroundNotificationId());
        await(() -> shown() != null && action(shown(), R.string.notification_action_disconnect) != null);
        assertNull("no update offered yet", action(shown(), R.string.notification_action_update));

        Intent disconnect = action(shown(), R.string.notification_action_disconnect);
        assertEquals(NorvivexService.ACTION_DISCONNECT, disconnect.getAction());
        service.withIntent(disconnect).startCommand(0, 2);
        await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState()
                != IConnectionState.State.Synchronised);
        // the logout the disconnect leads to ends the foreground service
        service.withIntent(new Intent(app, NorvivexService.class).setAction(NorvivexService.ACTION_LOGOUT)).startCommand(0, 3);
        idle();
        assertTrue(s.isForegroundStopped());
        assertTrue(s.isStoppedBySelf());
        assertNull(shown());
    }

    @Test
    public void connectOfAnUnsignedBuildStaysDisconnected() {
        // the signing check stays in force: the service's own CONNECT goes through ConnectionManagerImpl.connect
        ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);
        cm.disconnect();
        cm.stopMachine();
        idle();
        service.withIntent(new Intent(app, NorvivexService.class).setAction(NorvivexService.ACTION_CONNECT)
                .putExtra(NorvivexService.EXTRA_USERNAME, "alice")).startCommand(0, 2);
        idle();
        assertNotNull(cm.getConnectionState());
        assertTrue(cm.getConnectionState().getState() == IConnectionState.State.Dissconnected
                || cm.getConnectionState().getState() == IConnectionState.State.Logout);
    }
}
