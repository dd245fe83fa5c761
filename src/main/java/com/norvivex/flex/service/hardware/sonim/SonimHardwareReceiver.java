/*
 * Turns Sonim device key broadcasts into app actions. The PTT key starts and stops push-to-talk
 * for a signed-in user, and the SOS key raises an emergency and informs a running sensor test. The
 * yellow key is split into a short or long press for registered listeners. Every action is handled
 * inside the emergency feature callback, and yellow presses are ignored while an emergency is
 * started. Press state and listeners are static, so listeners registered through the static
 * methods, and the timing recorded on key down, are shared by every receiver instance.
 */
package com.norvivex.flex.service.hardware.sonim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.exoplayer2.util.Log;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper;
import com.norvivex.flex.features.sensor_check.SensorCheckFeature;
import com.norvivex.flex.features.sensor_check.presenter.TestPresenter;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.hardware.OnHardwareClick;
import com.norvivex.flex.service.hardware.OnHardwareLongClick;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.IterableUtils;

import java.util.HashSet;
import java.util.Set;

public class SonimHardwareReceiver extends BroadcastReceiver {

    public static final String ACTION_SONIM_PTT_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
    public static final String ACTION_SONIM_PTT_UP = "com.sonim.intent.action.PTT_KEY_UP";
    public static final String ACTION_SONIM_SOS_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
    public static final String ACTION_SONIM_SOS_UP = "com.sonim.intent.action.SOS_KEY_UP";
    public static final String ACTION_SONIM_YELLOW_DOWN = "com.sonim.intent.action.YELLOW_KEY_DOWN";
    public static final String ACTION_SONIM_YELLOW_UP = "com.sonim.intent.action.YELLOW_KEY_UP";

    /**
     * Threshold in milliseconds separating a short yellow press from a long one; it is also the
     * delay before long-press listeners fire.
     */
    public static final int BUTTON_DELAY = 500;
    /**
     * Listener sets are static and shared; the static set/remove methods add and drop entries, and
     * a HashSet ignores adding the same listener twice.
     */
    public static Set<OnHardwareLongClick> yellowLongListeners = new HashSet<>();
    public static Set<OnHardwareClick> yellowListeners = new HashSet<>();
    /**
     * Time of the last yellow key down, read on key up to decide between a short and a long press.
     */
    public static long yellowTime;
    /**
     * Created when the class initializes, so it is bound to that thread's Looper; delayed
     * long-press callbacks run there.
     */
    public static Handler yellowHandler = new Handler();
    public static Handler sosHandler = new Handler();
    public static boolean isRegistered = false;

    public final PttManager pttManager = ServiceManagers.get(PttManager.class);
    public EmergencyFeatureHelper emergencyFeatureHelper = new EmergencyFeatureHelper();
    public FeatureHelper<SensorCheckFeature> sensorCheckFeatureHelper = new FeatureHelper<>(SensorCheckFeature.class);

    public boolean isEmergency = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once per broadcast; null means no user is signed in, which makes the PTT cases do
        // nothing.
        final User currentUser = ServiceManagers.get(UserManager.class).getCurrentUser();
        Log.d("CheckIntents", "sonim receiver action " + intent.getAction() + " "
                + (currentUser != null ? currentUser.isDisablePtt() : null));
        emergencyFeatureHelper.use(feature -> {
                    // Blocks the receiving thread until the emergency state emits its first value;
                    // a stream that completes empty counts as no emergency.
                    boolean isEmergencyStarted = feature.isEmergencyStarted().defaultIfEmpty(false).blockingFirst();

                    switch (intent.getAction()) {
                        case (ACTION_SONIM_PTT_DOWN): {
                            if (currentUser != null) {
                                // true asks to start transmitting and false in the UP case asks to
                                // stop; both are tagged with the Sonim PTT source.
                                pttManager.requestPtt(true, PttManager.PTT_FROM_SONIM_PTT);
                            }
                            break;
                        }
                        case (ACTION_SONIM_PTT_UP): {
                            if (currentUser != null) {
                                pttManager.requestPtt(false, PttManager.PTT_FROM_SONIM_PTT);
                            }
                            break;
                        }
                        case (ACTION_SONIM_YELLOW_DOWN): {
                            if (!isEmergencyStarted) {
                                // Schedules the long press instead of firing it: if the key is
                                // released before BUTTON_DELAY passes, the UP case removes this
                                // callback and it never runs.
                                yellowHandler.postDelayed(() -> {
                                    IterableUtils.foreach(yellowLongListeners, OnHardwareLongClick::longClick);
                                }, BUTTON_DELAY);
                                yellowTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        case (ACTION_SONIM_YELLOW_UP): {
                            if (!isEmergencyStarted) {
                                // Passing null removes every pending callback and message on this
                                // handler, not only the long-press one.
                                yellowHandler.removeCallbacksAndMessages(null);
                                // Example: down at 1000 ms and up at 1300 ms gives 300, not above
                                // 500, so short-click listeners fire; up at 1600 gives 600, so
                                // only the long press that already ran counts.
                                if (!isLongClick(yellowTime))
                                        IterableUtils.foreach(yellowListeners, OnHardwareClick::click);
                            }
                            break;
                        }
                        case (ACTION_SONIM_SOS_DOWN): {
                            // Raised regardless of the emergency state read above. Other actions,
                            // including SOS key up, match no case and are ignored.
                            emergencyFeatureHelper.throwEmergency(true, true);
                            sensorCheckFeatureHelper.use(sensorCheckFeature -> {
                                TestPresenter testPresenter = sensorCheckFeature.getTestPresenter();
                                if (testPresenter != null) testPresenter.sosButtonDown();
                            });
                            break;
                        }
                    }
                }
        );
    }

    /**
     * Returns true when more than BUTTON_DELAY milliseconds have passed since the given press
     * time; exactly 500 still counts as short.
     */
    private boolean isLongClick(long long_time) {
        return System.currentTimeMillis() - long_time > BUTTON_DELAY;
    }

    public static void setOnYellowClick(OnHardwareClick onHardwareClick) {
        yellowListeners.add(onHardwareClick);
    }

    public static void removeOnYellowClick(OnHardwareClick onHardwareClick) {
        yellowListeners.remove(onHardwareClick);
    }

    public static void setOnYellowLongClick(OnHardwareLongClick onYellowLongClick) {
        yellowLongListeners.add(onYellowLongClick);
    }

    public static void removeOnYellowLongClick(OnHardwareLongClick onYellowLongClick) {
        yellowLongListeners.remove(onYellowLongClick);
    }
}
