package com.norvivex.flex.features.hot_buttons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.hot_buttons.view.HotButtonsFragment;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;

import org.junit.Test;

public class HotButtonsJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "crisis_team_member=1 allow_em=1";
    }

    @Test
    public void theEmergencyButtonOfTheBarFollowsItsSettingAndRaisesTheCountdown() throws Exception {
        MainDrawerActivity main = mainScreen();
        await(() -> bar(main) != null && bar(main).getView() != null);
        View emergency = bar(main).requireView().findViewById(R.id.hotEmergencyButton);
        await(() -> emergency.getVisibility() == View.VISIBLE);
        // no screen gave context buttons: the bar has nothing to unfold
        assertEquals(View.GONE, bar(main).requireView().findViewById(R.id.hotMoreButton).getVisibility());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("hot_buttons_show_emergency", false).commit();
        await(() -> emergency.getVisibility() == View.GONE);
        prefs.edit().putBoolean("hot_buttons_show_emergency", true).commit();
        await(() -> emergency.getVisibility() == View.VISIBLE);

        emergency.performClick();
        await(() -> {
            android.content.Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && FlexDialogActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    private static HotButtonsFragment bar(MainDrawerActivity main) {
        return (HotButtonsFragment) main.getSupportFragmentManager().findFragmentByTag(HotButtonsFragment.class.getName());
    }
}
