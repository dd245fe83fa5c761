package com.norvivex.flex.service.hardware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.norvivex.flex.Settings;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.hardware.samsung.SamsungHardwareReceiver;
import com.norvivex.flex.service.hardware.samsung.SamsungSideButtonIntentService;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.panasonic.PanasonicSideButtonIntentService;
import com.norvivex.flex.service.zte.ZtePttHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** PTT and SOS from vendor keys: key events through HardwarePtt, and each family of key broadcasts. */
public class HardwarePttJobTest extends LoggedInAppTest {

    private static KeyEvent key(int action, int code) {
        long t = SystemClock.uptimeMillis();
        return new KeyEvent(t, t, action, code, 0);
    }

    /** the Sonim keys work through the emergency feature (SOS, and PTT while it is there); SOS without the countdown */
    @Override
    protected String aliceFlags() {
        return "allow_em=1 emergency_warning_time=0";
    }

    /** a separate press: past the receiver's double-click and repeat windows, with a later key event time */
    private static void later() throws InterruptedException {
        Thread.sleep(700);
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void vendorPttKeyTalksWhileHeld() throws Exception {
        HardwarePtt hw = new HardwarePtt();
        hw.onCreate(app);
        assertTrue(hw.onKeyDown(1015, key(KeyEvent.ACTION_DOWN, 1015)));
        awaitTalking();
        assertTrue(hw.onKeyUp(1015, key(KeyEvent.ACTION_UP, 1015)));
        awaitReleased();
        // keys no device claims go on to the activity; volume-down is PTT only when chosen in the settings
        assertFalse(hw.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(hw.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // with the hardware keys switched off nothing is handled
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_hw_intents", false).commit();
        hw.onCreate(app);
        assertFalse(hw.onKeyDown(1015, key(KeyEvent.ACTION_DOWN, 1015)));
    }

    @Test
    public void eachBroadcastFamilyPressesAndReleases() throws Exception {
        String[][] families = {
                {"android.intent.action.EXT_PTT.down", "android.intent.action.EXT_PTT.up"},           // Kirisun
                {"com.ecom.intent.action.PTT_BUTTON_DOWN", "com.ecom.intent.action.PTT_BUTTON_UP"},   // Ecom
                {"com.sonim.intent.action.PTT_KEY_DOWN", "com.sonim.intent.action.PTT_KEY_UP"},       // Sonim
                {"com.runbo.ptt.key.down", "com.runbo.ptt.key.up"},                                   // WiredHeadsetReceiver
        };
        for (String[] f : families) {
            broadcast(f[0]);
            awaitTalking();
            broadcast(f[1]);
            awaitReleased();
        }
        // Knox hard keys: begins behind the Knox licence (setHardKey's mapping), on a supported model
        ShadowBuild.setModel("SM-G889F");
        SamsungHardwareReceiver.Companion.setKeyValid(true);
        Intent knox = new Intent(SamsungHardwareReceiver.ACTION_HARD_KEY_REPORT).putExtra(SamsungHardwareReceiver.EXTRA_KEY_CODE, 1015);
        app.sendBroadcast(new Intent(knox).putExtra(SamsungHardwareReceiver.EXTRA_REPORT_TYPE, 1));
        awaitTalking();
        app.sendBroadcast(new Intent(knox).putExtra(SamsungHardwareReceiver.EXTRA_REPORT_TYPE, 2));
        awaitReleased();
        // ZTE key monitor callbacks and the Toughpad side button (button 5; other buttons are not PTT)
        new ZtePttHandler().onPTTKeyDown();
        awaitTalking();
        new ZtePttHandler().onPTTKeyUp();
        awaitReleased();
        Intent side = new Intent("com.zennolor.toughpad.android.api.appbutton.intent.APPBUTTON");
        Robolectric.buildIntentService(PanasonicSideButtonIntentService.class,
                new Intent(side).putExtra("button", 4).putExtra("state", 0)).create().handleIntent();
        idle();
        assertFalse(ptt().isPttRequested());
        Robolectric.buildIntentService(PanasonicSideButtonIntentService.class,
                new Intent(side).putExtra("button", 5).putExtra("state", 0)).create().handleIntent();
        awaitTalking();
        Robolectric.buildIntentService(PanasonicSideButtonIntentService.class,
                new Intent(side).putExtra("button", 5).putExtra("state", 1)).create().handleIntent();
        awaitReleased();
    }

    @Test
    public void samsungSideButtonServiceTalksWhileHeld() throws Exception {
        // the Knox hard key report, delivered by the system to the service it starts
        ShadowBuild.setModel("SM-G889F");
        Intent knox = new Intent(SamsungHardwareReceiver.ACTION_HARD_KEY_REPORT).putExtra(SamsungHardwareReceiver.EXTRA_KEY_CODE, 1015);
        Robolectric.buildIntentService(SamsungSideButtonIntentService.class,
                new Intent(knox).putExtra(SamsungHardwareReceiver.EXTRA_REPORT_TYPE, 1)).create().handleIntent();
        awaitTalking();
        Robolectric.buildIntentService(SamsungSideButtonIntentService.class,
                new Intent(knox).putExtra(SamsungHardwareReceiver.EXTRA_REPORT_TYPE, 2)).create().handleIntent();
        awaitReleased();
    }

    @Test
    public void wiredHeadsetMediaButtonTogglesPtt() throws Exception {
        Intent click = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // off unless the media button is chosen for PTT
        app.sendBroadcast(click);
        idle();
        assertFalse(ptt().isPttRequested());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Settings.PREF_PTT_MEDIA_BUTTON, true).commit();
        later();
        app.sendBroadcast(click);
        awaitTalking();
        later();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        awaitReleased();
        // unplugging the headset releases PTT
        later();
        app.sendBroadcast(new Intent(click).putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        awaitTalking();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        awaitReleased();
    }

    @Test
    public void sosKeyRaisesTheEmergency() throws Exception {
        broadcast("com.sonim.intent.action.SOS_KEY_DOWN");
        EmergencyCallFeature emergency = ServiceManagers.get(FeatureManager.class).getFeature(EmergencyCallFeature.class);
        await(() -> emergency.isEmergencyStarted().blockingFirst());
    }

    @Test
    public void cancelKeyEndsTheEmergency() throws Exception {
        broadcast("com.sonim.intent.action.SOS_KEY_DOWN");
        EmergencyCallFeature emergency = ServiceManagers.get(FeatureManager.class).getFeature(EmergencyCallFeature.class);
        await(() -> emergency.isEmergencyStarted().blockingFirst());
        later();
        HardwarePtt hw = new HardwarePtt();
        hw.onCreate(app);
        assertTrue(hw.onKeyDown(KeyEvent.KEYCODE_ESCAPE, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        await(() -> !emergency.isEmergencyStarted().blockingFirst());
    }

    @Test
    public void pttIsBlockedDuringAPhoneCall() throws Exception {
        HardwarePtt hw = new HardwarePtt();
        hw.onCreate(app);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        await(() -> ptt().getPttState().getBlocked());
        hw.onKeyDown(1015, key(KeyEvent.ACTION_DOWN, 1015));
        idle();
        assertFalse(ptt().isPttRequested());
        hw.onKeyUp(1015, key(KeyEvent.ACTION_UP, 1015));

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        await(() -> !ptt().getPttState().getBlocked());
        hw.onKeyDown(1015, key(KeyEvent.ACTION_DOWN, 1015));
        awaitTalking();
    }
}
