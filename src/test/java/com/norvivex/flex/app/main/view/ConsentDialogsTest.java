package com.norvivex.flex.app.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvivex.flex.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login screen's consent questions: an answer is kept and the question is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogsTest {

    @Test
    public void savePasswordAnswersDecideWhetherThePasswordIsKept() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Settings settings = new Settings(host);
        assertTrue(settings.isAskSavePassword());

        answer(host, new DialogAllowSavePasswordFragment(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isAskSavePassword());
        settings.setPassword("secret");
        assertTrue(settings.getPassword().isEmpty());

        answer(host, new DialogAllowSavePasswordFragment(), DialogInterface.BUTTON_POSITIVE);
        settings.setPassword("secret");
        assertEquals("secret", settings.getPassword());
    }

    @Test
    public void statisticsAnswerIsKeptAndNotAskedAgain() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        answer(host, new DialogAllowStatisticsFragment(), DialogInterface.BUTTON_NEGATIVE);
        Settings settings = new Settings(host);
        assertFalse(settings.isAskAllowLog());
        assertFalse(settings.isAllowLog());
    }

    private static void answer(AppCompatActivity host, androidx.fragment.app.DialogFragment dialog, int button) {
        dialog.show(host.getSupportFragmentManager(), "consent");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
