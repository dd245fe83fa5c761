package com.norvivex.flex.features.e2e;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class E2EJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "ae2e=1";
    }

    @Override
    protected String bobFlags() {
        return "ae2e=1";
    }

    @Override
    protected String serverFlags() {
        return "allow_e2e=1";
    }

    @Test
    public void theKeyIsSharedWithAUserByItsAction() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("enc_word", "alices words").commit();
        EncryptionManager keys = ServiceManagers.get(EncryptionManager.class);
        await(() -> !keys.getEncryptionKey().isEmpty());
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            await(() -> ServiceManagers.get(UserManager.class).getUser(BOB) != null);
            User bobUser = ServiceManagers.get(UserManager.class).getUser(BOB);
            List<IAction> actions = feature(E2EFeature.class).getActions(bobUser);
            assertEquals(R.string.feature_e2e_share_key, actions.get(0).getTitle());
            actions.get(0).fire(app);
            NorvivexProto.Notification shared = bob.awaitNotification(E2EFeature.SHARE_KEY_NOTIFICATION_TYPE);
            assertEquals(keys.getEncryptionKey(), shared.getConfig(0).getValue());
        }
    }

    @Test
    public void aSharedKeyIsAcceptedInItsDialog() throws Exception {
        mainScreen(); // the app is in front: dialogs start their screen at once
        Intent[] dialogs = new Intent[1];
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            await(() -> ServiceManagers.get(UserManager.class).getUser(BOB) != null);
            bob.notifyAlice(E2EFeature.SHARE_KEY_NOTIFICATION_TYPE, E2EFeature.CONFIG_SHARED_KEY, "bobs key");
            await(() -> {
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (FlexDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                        dialogs[0] = next;
                    }
                }
                return dialogs[0] != null;
            });
        }
        FlexDialogActivity screen = Robolectric.buildActivity(FlexDialogActivity.class, dialogs[0]).setup().get();
        idle();
        SharedKeyDialog dialog = (SharedKeyDialog) screen.getSupportFragmentManager()
                .findFragmentByTag(SharedKeyDialog.class.getSimpleName());
        assertEquals("bob", ((TextView) dialog.requireView().findViewById(R.id.tvUser)).getText().toString());
        dialog.requireView().findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals("bobs key", ServiceManagers.get(EncryptionManager.class).getDecryptionKey());
    }
}
