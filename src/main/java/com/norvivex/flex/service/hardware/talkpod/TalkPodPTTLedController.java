/*
 * Drives a device LED through the Android notification light. Each call cancels the previous LED
 * notification and, for red, green or blinking green, posts a new one with the matching colour and
 * timing.
 */
package com.norvivex.flex.service.hardware.talkpod;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

public class TalkPodPTTLedController {

    public static final String TAG = TalkPodPTTLedController.class.getSimpleName();
    public static final int LED_OFF = 0;
    public static final int LED_RED = 1;
    public static final int LED_GREEN = 2;
    public static final int LED_GREEN_BLINK = 3;
    /**
     * Fixed notification id, so each post replaces the same notification and cancel clears it.
     */
    public static final int ID_LED = 19790529;
    public Context context;

    public TalkPodPTTLedController(Context con) {
        this.context = con;
    }

    public void notififyLed(int ledModel) {
        final NotificationManager nManager;

        nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means LED_OFF and unknown values, which return before posting, leave
        // the light off.
        nManager.cancel(ID_LED);

        Notification notification = new Notification();
        switch (ledModel) {
            case LED_OFF: {
                notification.ledOnMS = 0;
                notification.ledOffMS = 0;
                return;
            }
            case LED_RED: {
                notification.ledARGB = 0xffff0000;
                // One millisecond on and zero off keeps the light steadily lit rather than
                // blinking.
                notification.ledOnMS = 1;
                notification.ledOffMS = 0;
                break;
            }
            case LED_GREEN: {
                notification.ledARGB = 0xff00ff00;
                notification.ledOnMS = 1;
                notification.ledOffMS = 0;
                break;
            }
            case LED_GREEN_BLINK: {
                notification.ledARGB = 0xff00ff00;
                // Blinks one second on, four seconds off.
                notification.ledOnMS = 1000;
                notification.ledOffMS = 4000;
                break;
            }
            default:
                return;
        }

        notification.flags = Notification.FLAG_SHOW_LIGHTS;

        try {
            // The notification is posted only when the app targets an SDK below 22; otherwise the
            // call only cancels.
            if (context.getApplicationInfo().targetSdkVersion < 22)
                nManager.notify(ID_LED, notification);

        } catch (Exception e) {
            Log.e(TAG, "notififyLed: " + e);
            e.printStackTrace();
        }
    }

}
