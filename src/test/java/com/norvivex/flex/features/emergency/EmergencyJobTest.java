package com.norvivex.flex.features.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.emergency.view.CallEmergencyFragment;
import com.norvivex.flex.features.emergency.view.IncomingEmergency;
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFeature;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;

import org.junit.Test;

/**
 * alice is in the crisis team (she receives emergencies) and may raise one; her countdown is one second.
 * bob raises and ends his through the gateway, as a dispatcher's console does.
 */
public class EmergencyJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "crisis_team_member=1 allow_em=1 allow_lwpl=1 emergency_warning_time=1";
    }

    @Test
    public void anSosCountsDownThenReachesTheGatewayAndEndsThere() throws Exception {
        MainDrawerActivity main = mainScreen();
        Fragment sos = open(main, EmergencyCallFeature.class);
        assertTrue(sos instanceof CallEmergencyFragment);

        sos.requireView().performLongClick();
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && FlexDialogActivity.class.getName().equals(next.getComponent().getClassName());
        });
        await(() -> activeEmergencies(ALICE) == 1);
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        assertTrue(feature.isEmergencyStarted().blockingFirst());

        feature.endEmergency();
        await(() -> activeEmergencies(ALICE) == 0);
    }

    @Test
    public void aCanceledCountdownSendsNothing() throws Exception {
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("local", false).commit();
        feature.riseEmergencyWithCancelDialog();
        idle();
        feature.getEmergencyDialogPresenter().cancelTimer();
        Thread.sleep(1500);
        idle();
        assertEquals(0, activeEmergencies(ALICE));
    }

    @Test
    public void aColleaguesEmergencyOpensTheIncomingScreenUntilItEnds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fullscreen_incoming_emergency", true).commit();
        // the app has asked the gateway for emergency events
        await(() -> gateway.filters.getOrDefault(ALICE + ":1", java.util.Collections.emptySet()).contains("emergency"));
        gatewayAsBob("POST", "/actions/emergency/start",
                "{\"event\":{\"type\":\"sos\",\"gps\":{\"lat\":52.52,\"lon\":13.40},\"description\":\"\"}}");
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && IncomingEmergency.class.getName().equals(next.getComponent().getClassName());
        });
        EmergencyCallFeature feature = feature(EmergencyCallFeature.class);
        assertEquals(Integer.valueOf(BOB), feature.getIncomingEmergencyPresenter().getEmergencyEvents().get(0).getUserId());

        gatewayAsBob("POST", "/actions/emergency/stop", "{\"event\":{}}");
        await(() -> feature.getIncomingEmergencyPresenter().getEmergencyFinish().getValue());
    }

    @Test
    public void theJournalListsTheEmergencies() throws Exception {
        gatewayAsBob("POST", "/actions/emergency/start", "{\"event\":{\"type\":\"sos\",\"description\":\"\"}}");
        gatewayAsBob("POST", "/actions/emergency/stop", "{\"event\":{}}");
        MainDrawerActivity main = mainScreen();
        Fragment journal = open(main, EmergencyJournalFeature.class);
        RecyclerView list = (RecyclerView) journal.requireView();
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    private int activeEmergencies(int user) {
        JsonArray all = JsonParser.parseString(gatewayAsBob("GET", "/api/emergency", null)).getAsJsonObject()
                .getAsJsonArray("emergencyEvents");
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            JsonObject e = all.get(i).getAsJsonObject();
            if (e.get("user_id").getAsInt() == user && e.get("active").getAsBoolean()) n++;
        }
        return n;
    }
}
