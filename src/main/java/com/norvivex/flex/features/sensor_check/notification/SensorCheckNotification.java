/*
 * Posts and controls one ongoing notification, paired with an event sound, for one of three type
 * codes: sensor check not passed, dispatcher on, or dispatcher off. The constructor picks the
 * title, icon, sound and repeat flag for the type, and gives a tap action only to the not-passed
 * type, which opens the main activity. create posts the notification and starts the sound once.
 * delete cancels both and clears isCreated, so create can post again. hide cancels both but leaves
 * isCreated set, so a later create does nothing until delete runs.
 */
package com.norvivex.flex.features.sensor_check.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.sensor_check.SensorCheckFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;

public class SensorCheckNotification
{
    public static final String TAG = SensorCheckNotification.class.getSimpleName();

    /**
     * Base ID. Each type adds its code to it, so the three types get IDs 250, 251 and 252 and can
     * be shown at the same time.
     */
    public static final int SENSOR_CHECK_NOTIFICATION_ID = 250;

    public static final int SENSOR_NOTIFICATION_TYPE_NO_PASS         = 0;
    public static final int SENSOR_NOTIFICATION_TYPE_DISPATCHER_ON   = 1;
    public static final int SENSOR_NOTIFICATION_TYPE_DISPATCHER_OFF  = 2;

    public NotificationCompat.Builder builder;
    public final PendingIntent intent;

    public NotificationManager notificationManager;

    public boolean isCreated = false;
    public final NorvivexAudioManager mAudioManager;
    public boolean isSoundRepeat = false;
    public int soundId;
    public int notificationId;

    public final Resources resources;

    public SensorCheckNotification(Context context, int notificationType)
    {
        CharSequence title;

        // For example, dispatcher off (2) gives 252. The same number is the PendingIntent request
        // code below, so each type keeps its own pending intent.
        notificationId = SENSOR_CHECK_NOTIFICATION_ID + notificationType;

        @DrawableRes int iconRes;

        switch (notificationType)
        {
            case SENSOR_NOTIFICATION_TYPE_DISPATCHER_ON:
                title = context.getString(R.string.maptool_sensor_check_notify_dispatcher_on);
                intent = null;
                iconRes = R.drawable.ic_notif_dispatcher_on;
                soundId = NorvivexAudioManager.LONE_WORKER_DISPATCHER_ON;
                isSoundRepeat = true;

                break;
            case SENSOR_NOTIFICATION_TYPE_DISPATCHER_OFF:
                title = context.getString(R.string.maptool_sensor_check_notify_dispatcher_off);
                intent = null;
                iconRes = R.drawable.ic_notif_dispatcher_off;
                soundId = NorvivexAudioManager.LONE_WORKER_DISPATCHER_OFF;
                isSoundRepeat = true;

                break;
            case SENSOR_NOTIFICATION_TYPE_NO_PASS:
            // Unknown type codes also take this branch, but their ID still adds the raw code: type
            // 7 gives 257.
            default:
                title = context.getString(R.string.maptool_sensor_check_notify);
                // CLEAR_TASK together with NEW_TASK starts the main activity in a fresh task. The
                // "feature" extra names SensorCheckFeature by its canonical class name.
                final Intent activityIntent = new Intent(context, MainDrawerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("feature", SensorCheckFeature.class.getCanonicalName())
                        ;

                // FLAG_UPDATE_CURRENT makes an existing matching pending intent take this intent's
                // extras.
                intent = PendingIntent.getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                soundId = NorvivexAudioManager.LONE_WORKER_WARNING;
                isSoundRepeat = false;
                iconRes = R.drawable.ic_notif_sensor_check;

        }

        // Ongoing means the user cannot swipe the notification away; only cancel in delete or hide
        // removes it.
        builder = new NotificationCompat.Builder(context, "norvivex")
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setChannelId("norvivex")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Any code other than NO_PASS goes into the dispatcher group. This includes unknown codes
        // that took the default branch above.
        if(notificationType == SENSOR_NOTIFICATION_TYPE_NO_PASS){
            builder.setGroup("norvivex_sc");
        }else {
            builder.setGroup("norvivex_dispatcher");
        }
        // Dispatcher types have a null intent, so tapping their notification starts nothing.
        if(intent!=null) {
            builder.setContentIntent(intent);
        }
        resources = context.getResources();
        notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
        mAudioManager  = ServiceManagers.get(NorvivexAudioManager.class);
    }

    public void create()
    {
        // Makes repeated create calls post and play only once.
        if(isCreated)
            return;


        isCreated = true;
        Log.d(TAG, "=>create id="+notificationId);
        notificationManager.notify(notificationId, builder.build());
        // The repeat flag chosen per type in the constructor goes to the audio manager; it is true
        // for both dispatcher types and false for not-passed.
        mAudioManager.playEventSound(soundId, false, isSoundRepeat);
    }

    public void delete()
    {
        if(!isCreated)
            return;

        // Clearing the flag lets a later create post the notification again.
        isCreated = false;
        notificationManager.cancel(notificationId);
        mAudioManager.stopEventSound(soundId);
        Log.d(TAG, "<=delete id="+notificationId);
    }

    /**
     * Unlike delete, isCreated stays true here, so create will not repost, and sound(true) can
     * still replay the sound while nothing is shown.
     */
    public void hide()
    {
        if(!isCreated)
            return;

        notificationManager.cancel(notificationId);
        mAudioManager.stopEventSound(soundId);
        Log.d(TAG, "<=hide id="+notificationId);
    }

    /**
     * Does nothing unless created. True stops the sound and then plays it again, so it restarts;
     * false only stops it.
     */
    public void sound(boolean b) {
        if(!isCreated)
            return;

        if (b) {
            mAudioManager.stopEventSound(soundId);
            mAudioManager.playEventSound(soundId, false, isSoundRepeat);
        }else {
            mAudioManager.stopEventSound(soundId);
        }
    }
}
