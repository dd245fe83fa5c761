/*
 * Posts an ongoing, publicly visible notification that shows the connected device's name under the
 * fixed ID NOTIFICATION_ID. Tapping it starts NorvivexService with the SCO reconnect action.
 * Because the ID is fixed, a newer instance replaces an older one's notification, and stop() on
 * any instance removes whichever is showing.
 */
package com.norvivex.flex.service.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.norvivex.flex.R;
import com.norvivex.flex.service.NorvivexService;

// show bluetooth device connection status on notification
public class BluetoothNotification
{
	/**
	 * Shared by every instance: notify in the constructor and cancel in stop() both address this
	 * one slot.
	 */
	public static final int NOTIFICATION_ID = 67768;

	public final Context mCtx;
	public final String mDevice;
	public final Intent mReconnectAudio;
	public final Intent mReconnectInCom;

	/**
	 * Posts the notification as soon as it is constructed. Tapping it sends the SCO reconnect
	 * action to NorvivexService.
	 */
	public BluetoothNotification(Context ctx, String device)
	{
		mCtx = ctx;
		mDevice = device;

		mReconnectAudio = new Intent(mCtx, NorvivexService.class);
		mReconnectAudio.setAction("tasstaclient.action.RECONNECT_BT_SCO");

		mReconnectInCom = new Intent(mCtx, NorvivexService.class);
		mReconnectInCom.setAction("tasstaclient.action.RECONNECT_BT_COM");

		final NotificationManager notificationManager =
				(NotificationManager)mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, getNotificationWithButton());
	}

	private Notification getNotificationWithButton()
	{
		NotificationCompat.Builder builder = getBuilder();
		// Both PendingIntents use request code 0, but their Intents differ in action, so the
		// platform keeps them distinct.
		PendingIntent btnAction = PendingIntent.getService(mCtx, 0,  mReconnectAudio, 0);
		builder.setContentIntent(btnAction);
		return builder.build();
	}

	private Notification getNotification()
	{
		NotificationCompat.Builder builder = getBuilder();
		PendingIntent btnAction = PendingIntent.getService(mCtx, 0,  mReconnectInCom, 0);
		builder.setContentIntent(btnAction);
		return builder.build();
	}

	private NotificationCompat.Builder getBuilder()
	{
		// On platform versions with notification channels, the notification appears only if a
		// channel with the ID "norvivex" exists.
		return new NotificationCompat.Builder(mCtx, "norvivex")
				.setSmallIcon(R.drawable.ic_notif_bluetooth)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setOngoing(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentTitle(mCtx.getString(R.string.bt_notification_title))
				.setContentText(mDevice);
	}

	public void stop()
	{
		final NotificationManager notificationManager =
				(NotificationManager)mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling by the shared ID works even from an instance other than the one that posted.
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
