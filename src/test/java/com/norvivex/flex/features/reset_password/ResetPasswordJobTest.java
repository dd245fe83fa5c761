package com.norvivex.flex.features.reset_password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

public class ResetPasswordJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_stngs=1";
    }

    @Test
    public void thePttServerChangesThePasswordAndTheNewOneSignsIn() throws Exception {
        ResetPasswordActivity screen = openScreen();
        change(screen, "alice-pw", "Newpass#2024", "Newpass#2024");
        await(() -> app.getString(R.string.rpa_ok).equals(result(screen)));
        // the server now takes the new password
        new Dispatcher(ptt.getPort(), "alice", "Newpass#2024").close();
    }

    @Test
    public void aNewPasswordWithANonAsciiLetterSignsIn() throws Exception {
        ResetPasswordActivity screen = openScreen();
        change(screen, "alice-pw", "Neupaß#2024", "Neupaß#2024");
        await(() -> app.getString(R.string.rpa_ok).equals(result(screen)));
        new Dispatcher(ptt.getPort(), "alice", "Neupaß#2024").close();
    }

    @Test
    public void theRulesAndTheServerRefuseBadChanges() throws Exception {
        ResetPasswordActivity screen = openScreen();
        change(screen, "alice-pw", "Newpass#2024", "Newpass#2025");
        assertEquals(app.getString(R.string.rpa_err3), result(screen));
        change(screen, "alice-pw", "Np#1", "Np#1");
        assertEquals(app.getString(R.string.rpa_minimum_length_require), result(screen));
        change(screen, "alice-pw", "newpassword", "newpassword");
        assertEquals(app.getString(R.string.rpa_symbols_require), result(screen));
        // the server answers that the current password is wrong
        change(screen, "not-alices", "Newpass#2024", "Newpass#2024");
        await(() -> app.getString(R.string.rpa_err1).equals(result(screen)));
    }

    @Test
    public void typedPasswordsOutlastAPauseWithoutBeingStored() {
        ResetPasswordActivity screen = openScreen();
        ((EditText) screen.findViewById(R.id.etP1)).setText("Newpass#2024");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("Newpass#2024"));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        assertEquals("Newpass#2024", ((EditText) screen.findViewById(R.id.etP1)).getText().toString());
    }

    private ResetPasswordActivity openScreen() {
        mainScreen().handleAction(feature(ResetPasswordFeature.class).getDrawerAction());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), intent.getComponent().getClassName());
        // the user types on a touch screen (in keyboard mode the re-enabled fields take the focus, which clears the result)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
    }

    private static void change(ResetPasswordActivity screen, String current, String p1, String p2) {
        ((EditText) screen.findViewById(R.id.etCurP)).setText(current);
        ((EditText) screen.findViewById(R.id.etP1)).setText(p1);
        ((EditText) screen.findViewById(R.id.etP2)).setText(p2);
        screen.findViewById(R.id.btnReset).performClick();
        idle();
    }

    private static String result(ResetPasswordActivity screen) {
        return ((TextView) screen.findViewById(R.id.rpa_result)).getText().toString();
    }
}
