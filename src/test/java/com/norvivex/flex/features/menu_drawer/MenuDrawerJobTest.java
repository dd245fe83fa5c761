package com.norvivex.flex.features.menu_drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvivex.flex.app.AboutActivity;
import com.norvivex.flex.app.Preferences;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;

import org.junit.Test;

public class MenuDrawerJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return test.getMethodName().startsWith("settings") ? "allow_stngs=1" : "";
    }

    @Test
    public void settingsAndAboutOpenFromTheDrawer() throws Exception {
        MainDrawerActivity main = mainScreen();
        main.handleAction(feature(SettingsFeature.class).getDrawerAction());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("called_connected", false));
        main.handleAction(feature(AboutFeature.class).getDrawerAction());
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheSettingsPermissionTheSettingsEntryIsHidden() {
        assertTrue(feature(SettingsFeature.class).getDrawerAction().hide());
        assertEquals(false, feature(AboutFeature.class).getDrawerAction().hide());
    }
}
