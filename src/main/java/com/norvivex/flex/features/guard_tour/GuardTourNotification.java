/*
 * Builds and posts one guard-tour notification whose title, text and sound change with the tour
 * event. onGuardTourStateChanged reads the event from a GuardTourLite and dispatches it to a
 * private handler. Each handler fills the shared builder from string resources formatted with the
 * tour name, plays a sound through NorvivexAudioManager and posts under one fixed id, so each new
 * event replaces the one shown before. The constructor registers that id with ConnectionManager
 * and prepares a tap intent that opens MainDrawerActivity with a "feature" extra naming
 * GuardTourFeature. stop() removes the notification.
 */
package com.norvivex.flex.features.guard_tour;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.norvivex.connectiongateway.retrofit.beans.GuardTourLite;
import com.norvivex.connectiongateway.retrofit.beans.GuardToursEventsLite;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;

public class GuardTourNotification {
    /**
     * Used both as the notification id and as the PendingIntent request code. Reusing it for every
     * event makes each post replace the previous notification instead of adding a new one.
     */
    public static final int GUARD_TOUR_NOTIFICATION_ID = 237;

    public final Context              context;
    public final NorvivexAudioManager   mAudioManager;
    public final PendingIntent intent;

    /**
     * One builder serves every event. Each handler sets both title and text before build(), so
     * nothing from the previous event's content carries over.
     */
    public NotificationCompat.Builder builder;
    public NotificationManager        notificationManager;


    public GuardTourNotification(Context context) {
        this.context = context;
        ServiceManagers.get(ConnectionManager.class).registerNotification(GUARD_TOUR_NOTIFICATION_ID);

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mAudioManager = ServiceManagers.get(NorvivexAudioManager.class);
        // FLAG_UPDATE_CURRENT refreshes the extras of any existing PendingIntent with the same
        // request code. CLEAR_TASK together with NEW_TASK starts MainDrawerActivity in a fresh
        // task, clearing the existing one.
        this.intent = PendingIntent.getActivity(context, GUARD_TOUR_NOTIFICATION_ID,
                new Intent(context, MainDrawerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("feature", GuardTourFeature.class.getCanonicalName()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Posts on the "norvivex" channel. Auto-cancel removes the notification when it is tapped.
        this.builder = new NotificationCompat.Builder(context, "norvivex")
            .setSmallIcon(R.drawable.ic_notif_guard_tour)
            .setContentIntent(intent)
            .setAutoCancel(true);
    }

    private void onGuardTourStarted(String tourName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_start_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_start_notification_text), tourName))
                ;
        mAudioManager.playDefaultNotification();
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    private void onGuardTourStopped(String tourName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_stop_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_stop_notification_text), tourName))
        ;
        // A stop plays an event sound through playEventSound, while every other event uses the
        // default notification sound.
        mAudioManager.playEventSound(9, false, false);
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    private void onGuardTourFinished(String tourName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_finish_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_finish_notification_text), tourName))
        ;
        mAudioManager.playDefaultNotification();
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    /**
     * The format string takes two arguments in order: the tour name, then the checkpoint name.
     */
    private void onCheckPoint(String tourName, String pointName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_checkpoint_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_checkpoint_notification_text), tourName, pointName))
        ;
        mAudioManager.playDefaultNotification();
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    /**
     * An update reuses the start title and text resources, so it looks the same as a start
     * notification.
     */
    private void onGuardTourUpdated(String tourName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_start_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_start_notification_text), tourName))
        ;
        mAudioManager.playDefaultNotification();
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    private void onGuardTourDeleted(String tourName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_delete_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_delete_notification_text), tourName))
        ;
        mAudioManager.playDefaultNotification();
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    private void onGuardTourCreated(String tourName){
        builder
                .setContentTitle(context.getString(R.string.maptool_guardtour_create_notification_title))
                .setContentText(String.format(context.getString(R.string.maptool_guardtour_create_notification_text), tourName))
        ;
        mAudioManager.playDefaultNotification();
        notificationManager.notify(GUARD_TOUR_NOTIFICATION_ID, builder.build());
    }

    /**
     * A null event is ignored silently, while an enum value with no case here throws
     * RuntimeException. Only the checkpoint event reads getPointName().
     */
    public void onGuardTourStateChanged(GuardTourLite lite){
        GuardToursEventsLite event = lite.getEvent();
        if(event != null){
            switch (event){
                case GUARD_TOUR_STARTED:
                    onGuardTourStarted(lite.getGuardTourName());
                    break;
                case GUARD_TOUR_STOPPED:
                    onGuardTourStopped(lite.getGuardTourName());
                    break;
                case GUARD_TOUR_FINISHED:
                    onGuardTourFinished(lite.getGuardTourName());
                    break;
                case GUARD_TOUR_CHECKPOINT:
                    onCheckPoint(lite.getGuardTourName(), lite.getPointName());
                    break;
                case GUARD_TOUR_CREATED:
                    onGuardTourCreated(lite.getGuardTourName());
                    break;
                case GUARD_TOUR_UPDATED:
                    onGuardTourUpdated(lite.getGuardTourName());
                    break;
                case GUARD_TOUR_DELETED:
                    onGuardTourDeleted(lite.getGuardTourName());
                    break;
                default:
                    throw new RuntimeException("unexpected GuardTour type!");
            }
        }
    }

    /**
     * Cancels only the posted notification. The builder keeps its last title and text, and the id
     * registration with ConnectionManager is left in place.
     */
    public void stop() {
        notificationManager.cancel(GUARD_TOUR_NOTIFICATION_ID);
    }
}
