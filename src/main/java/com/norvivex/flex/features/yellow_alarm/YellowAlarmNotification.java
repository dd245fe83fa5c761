/*
 * Shows the yellow alarm countdown as a notification under a single fixed id. The constructor
 * prepares a reusable builder, a tap intent that opens the main activity on the yellow alarm
 * feature, the audio manager and a toast. create posts the first notification with the tap intent,
 * plays the warning sound and shows the toast. update only rewrites the text and reposts, and
 * delete cancels. The builder is reused, so later posts keep the title, icon, group and content
 * intent set earlier.
 */
package com.norvivex.flex.features.yellow_alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;

import java.util.Locale;

public class YellowAlarmNotification {
    /**
     * Used for notify, cancel, the PendingIntent request code and the ConnectionManager
     * registration, so each post replaces the one before it.
     */
    public static final int YELLOW_ALARM_NOTIFICATION_ID = 240;

    public final Resources resources;
    public final PendingIntent intent;
    public final NorvivexAudioManager mAudioManager;
    public final Toast toast;

    // Notification fields and objects
    public NotificationCompat.Builder builder;
    public NotificationManager notificationManager;

    public YellowAlarmNotification(Context context) {
        // Posted on channel "norvivex" in group "norvivex_ya".
        builder =
                new NotificationCompat.Builder(context, "norvivex")
                        .setSmallIcon(R.drawable.ic_notif_yellow_alarm)
                        .setContentTitle(context.getString(R.string.lwp_yellow_alarm_notify_title_message))
                        .setGroup("norvivex_ya");

        ServiceManagers.get(ConnectionManager.class).registerNotification(YELLOW_ALARM_NOTIFICATION_ID);
        resources = context.getResources();
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent showMainActivity =
                new Intent(context, MainDrawerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("feature", YellowAlarmFeature.class.getCanonicalName());
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
        intent = PendingIntent.getActivity(context, YELLOW_ALARM_NOTIFICATION_ID, showMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        mAudioManager = ServiceManagers.get(NorvivexAudioManager.class);
        toast = Toast.makeText(context, R.string.lwp_yellow_alarm_toast_message, Toast.LENGTH_SHORT);
    }

    public void create(long timer) {
        // Locale.ENGLISH fixes the number formatting whatever the device locale; timer fills the
        // specifier in the subject string.
        builder.setContentText(String.format(
                        Locale.ENGLISH,
                        resources.getString(R.string.lwp_yellow_alarm_notify_subject),
                        timer))
                .setContentIntent(intent);
        notificationManager.notify(YELLOW_ALARM_NOTIFICATION_ID, builder.build());
        // event sound index of the yellow alarm
        mAudioManager.playEventSound(NorvivexAudioManager.LONE_WORKER_WARNING, false, false);
        toast.show();
    }

    /**
     * No sound or toast here; the content intent set by create stays on the builder.
     */
    public void update(long timer) {
        builder.setContentText(String.format(
                        Locale.ENGLISH,
                        resources.getString(R.string.lwp_yellow_alarm_notify_subject),
                        timer));
        notificationManager.notify(YELLOW_ALARM_NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancelling when nothing is posted has no effect.
     */
    public void delete() {
        notificationManager.cancel(YELLOW_ALARM_NOTIFICATION_ID);
    }
}
