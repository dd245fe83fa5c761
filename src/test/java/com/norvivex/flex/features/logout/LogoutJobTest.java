package com.norvivex.flex.features.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.norvivex.flex.Globals;
import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoutJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        // the logout password, and whether it is asked: the user config keys the app itself names
        return test.getMethodName().startsWith("withThePassword")
                ? Globals.INSTANCE.getU_ALLOW_LOGOUT_WITH_PHRASE() + "=1 " + Globals.INSTANCE.getU_LOGOUT_PHRASE() + "=s3cret"
                : "";
    }

    @Test
    public void withThePasswordOnlyTheRightOneLogsOut() throws Exception {
        mainScreen().handleAction(feature(LogoutFeature.class).getDrawerAction());
        Intent dialogs = shadowOf(app).getNextStartedActivity();
        assertEquals(FlexDialogActivity.class.getName(), dialogs.getComponent().getClassName());
        FlexDialogActivity screen = Robolectric.buildActivity(FlexDialogActivity.class, dialogs).setup().get();
        idle();
        PasswordDialog dialog = (PasswordDialog) screen.getSupportFragmentManager().findFragmentByTag(PasswordDialog.class.getSimpleName());
        EditText input = dialog.requireView().findViewById(R.id.et_text);

        input.setText("wrong");
        dialog.requireView().findViewById(R.id.btn_yes).performClick();
        await(() -> app.getString(R.string.dialog_password_hint_error).equals(String.valueOf(input.getHint())));
        assertFalse(loggedOut());

        input.setText("s3cret");
        dialog.requireView().findViewById(R.id.btn_yes).performClick();
        await(this::loggedOut);
    }

    @Test
    public void withoutThePasswordTheDrawerEntryLogsOutAtOnce() throws Exception {
        mainScreen().handleAction(feature(LogoutFeature.class).getDrawerAction());
        assertTrue(loggedOut());
    }

    /** The service was told to log out, and the app remembers it. */
    private boolean loggedOut() {
        return shadowOf(app).getAllStartedServices().stream().anyMatch(c -> "tasstaclient.action.LOGOUT".equals(c.getAction()))
                && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isLogout", false);
    }
}
