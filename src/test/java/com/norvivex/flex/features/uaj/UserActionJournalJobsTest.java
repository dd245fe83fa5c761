package com.norvivex.flex.features.uaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters;
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.features.individual_call.IndividualCallFeature;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

/**
 * Missed calls: alice's unanswered call is registered in the user action journal on the gateway; bob's missed call
 * to alice is shown as a notification whose actions mark it read and call bob back.
 */
public class UserActionJournalJobsTest extends FeatureJobTest {

    private CallPeer bob;

    @Override
    protected String aliceFlags() {
        return "allow_individual_call=1 adic=1";
    }

    @Override
    protected String bobFlags() {
        return aliceFlags();
    }

    @Override
    protected String serverFlags() {
        return "allow_individual_calls=1";
    }

    @Before
    public void bobLogsIn() throws Exception {
        bob = new CallPeer(ptt.getPort(), "bob", "bob-pw");
        await(() -> ServiceManagers.get(UserManager.class).getUser(bob.userId) != null
                && journal().getUserActionJournalInteractor() != null);
    }

    @After
    public void bobLeaves() throws Exception {
        bob.close();
    }

    /** Reads bob's frames on a thread of its own while the app's main looper runs (where the app sends them). */
    private static <T> T off(java.util.concurrent.Callable<T> read) throws Exception {
        java.util.concurrent.FutureTask<T> f = new java.util.concurrent.FutureTask<>(read);
        new Thread(f).start();
        await(f::isDone);
        return f.get();
    }

    private static UserActionJournalFeature journal() {
        return ServiceManagers.get(FeatureManager.class).getFeature(UserActionJournalFeature.class);
    }

    private static List<UserActionJournalItem> unread() {
        List<UserActionJournalItem> items = journal().getUserActionJournalInteractor().getNotReadEntries(Collections.singletonList(
                new UserActionJournalFilters.ToUser("to_user", Collections.singletonList(String.valueOf(ALICE)))))
                .blockingFirst().getItems();
        return items != null ? items : Collections.emptyList();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification of the title, if shown. */
    private Notification missed(String title) {
        return notifications().getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    /** bob's missed call to alice in the journal, then the PTT notification that tells alice of it. */
    private Notification missedCallFromBob() throws Exception {
        User me = ServiceManagers.get(UserManager.class).getCurrentUser();
        User caller = ServiceManagers.get(UserManager.class).getUser(bob.userId);
        journal().getUserActionJournalInteractor().registerUserAction(new UAIndividualCallMissed(), caller, me, null, false);
        await(() -> unread().size() == 1);
        bob.notify("INDIVIDUAL_CALL_MISSED", me.getId());
        String title = app.getString(R.string.uaj_individual_call_missed) + " bob";
        Notification[] shown = new Notification[1];
        await(() -> (shown[0] = missed(title)) != null);
        return shown[0];
    }

    @Test
    public void unansweredCallIsRegisteredAsMissed() throws Exception {
        User callee = ServiceManagers.get(UserManager.class).getUser(bob.userId);
        IndividualCallFeature calls = ServiceManagers.get(FeatureManager.class).getFeature(IndividualCallFeature.class);
        calls.getManager().sendCallRequest(callee);
        off(() -> bob.readUntil(CallPeer.CALL_REQ));
        calls.getManager().sendCallEnd();
        off(() -> bob.readUntil(CallPeer.CALL_END));
        await(() -> journal().getUserActionJournalInteractor().getEntries(Collections.singletonList(
                new UserActionJournalFilters.Type("type", Collections.singletonList("INDIVIDUAL_CALL_MISSED"))), null, null).blockingFirst().getItems()
                .stream().anyMatch(i -> Integer.valueOf(bob.userId).equals(i.getToUser())));
    }

    @Test
    public void missedCallIsShownAndMarkedRead() throws Exception {
        Notification n = missedCallFromBob();

        assertEquals(app.getString(R.string.uaj_notification_mark_read), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        await(() -> unread().isEmpty() && missed(n.extras.getString(Notification.EXTRA_TITLE)) == null);
    }

    @Test
    public void missedCallIsCalledBack() throws Exception {
        Notification n = missedCallFromBob();
        assertEquals(app.getString(R.string.uaj_notification_callback), n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        NorvivexProto.CallReq req = NorvivexProto.CallReq.parseFrom(off(() -> bob.readUntil(CallPeer.CALL_REQ)));
        assertEquals(bob.session, req.getCalledSession());
        await(() -> unread().isEmpty());
        assertTrue(missed(n.extras.getString(Notification.EXTRA_TITLE)) == null);
    }
}
