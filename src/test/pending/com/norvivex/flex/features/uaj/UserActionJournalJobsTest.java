package com.norvivex.flex.features.uaj;

// PENDING: moves to src/test/java when the app core knot compiles (NorvivexService, ServiceManagersImpl, FeatureManager
// with FeaturesConfig, the gateway connection the service opens from the app's srv_uri setting); it also needs the
// gateway stand-in to know the PTT stand-in's users (alice 11, bob 12). See /work/notes/issue-11.md. Not compiled or run.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.individual_call.IndividualCallFeature;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;

import stubs.gateway.GatewayServer;

/**
 * Missed calls: alice's unanswered call is registered in the user action journal on the gateway; bob's missed call
 * to alice is shown as a notification whose actions mark it read and call bob back.
 */
public class UserActionJournalJobsTest extends LoggedInAppTest {

    private GatewayServer gateway;
    private CallPeer bob;

    @Before
    public void gatewayAndBob() throws Exception {
        gateway = new GatewayServer(0, new File("stubs/servers/stubs/gateway/data"), 0).start();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("srv_uri", "http://127.0.0.1:" + gateway.port()).commit();
        bob = new CallPeer(server.getPort(), "bob", "bob-pw");
        await(() -> ServiceManagers.get(UserManager.class).getUser(bob.userId) != null
                && journal().getUserActionJournalInteractor() != null);
    }

    @After
    public void stopGatewayAndBob() throws Exception {
        bob.close();
        gateway.stop();
    }

    private static UserActionJournalFeature journal() {
        return ServiceManagers.get(FeatureManager.class).getFeature(UserActionJournalFeature.class);
    }

    private static List<UserActionJournalItem> unread() {
        List<UserActionJournalItem> items = journal().getUserActionJournalInteractor().getNotReadEntries(null)
                .blockingFirst().getItems();
        return items != null ? items : java.util.Collections.emptyList();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** bob's missed call to alice in the journal, then the PTT notification that tells alice of it. */
    private Notification missedCallFromBob() throws Exception {
        User me = ServiceManagers.get(UserManager.class).getCurrentUser();
        User caller = ServiceManagers.get(UserManager.class).getUser(bob.userId);
        journal().getUserActionJournalInteractor().registerUserAction(new UAIndividualCallMissed(), caller, me, null, false);
        bob.notify("INDIVIDUAL_CALL_MISSED", me.getId());
        await(() -> notifications().size() == 1);
        return notifications().getAllNotifications().get(0);
    }

    @Test
    public void unansweredCallIsRegisteredAsMissed() throws Exception {
        User callee = ServiceManagers.get(UserManager.class).getUser(bob.userId);
        IndividualCallFeature calls = ServiceManagers.get(FeatureManager.class).getFeature(IndividualCallFeature.class);
        calls.getManager().sendCallRequest(callee);
        bob.readUntil(CallPeer.CALL_REQ);
        calls.getManager().sendCallEnd();
        bob.readUntil(CallPeer.CALL_END);
        await(() -> journal().getUserActionJournalInteractor().getEntries(null, null, null).blockingFirst().getItems()
                .stream().anyMatch(i -> "INDIVIDUAL_CALL_MISSED".equals(i.getType()) && i.getToUser() == bob.userId));
    }

    @Test
    public void missedCallIsShownAndMarkedRead() throws Exception {
        Notification n = missedCallFromBob();
        assertEquals(app.getString(R.string.uaj_individual_call_missed) + " bob",
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, unread().size());

        assertEquals(app.getString(R.string.uaj_notification_mark_read), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        await(() -> unread().isEmpty() && notifications().size() == 0);
    }

    @Test
    public void missedCallIsCalledBack() throws Exception {
        Notification n = missedCallFromBob();
        assertEquals(app.getString(R.string.uaj_notification_callback), n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        NorvivexProto.CallReq req = NorvivexProto.CallReq.parseFrom(bob.readUntil(CallPeer.CALL_REQ));
        assertEquals(bob.session, req.getCalledSession());
        await(() -> unread().isEmpty());
        assertTrue(notifications().size() == 0);
    }
}
