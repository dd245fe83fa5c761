/*
 * Answers device-details requests that arrive as server notifications. enable builds a
 * DeviceDetailsCollector and registers an observer. When a "DeviceDetailsRequest" notification
 * with a known sender arrives, in either the map-body or byte-array-body form, the collector's
 * current map is sent back to that sender as a "DeviceDetailsResponse". disable reverses enable.
 * The feature offers no protocol handler, drawer entry, statuses, actions or event filter.
 */
package com.norvivex.flex.features.device_details;

import android.content.Context;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.notification.INotificationObserver;
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager;
import com.norvivex.flex.service.model.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceDetailsFeature implements IFeature {
    public static final String REQUEST_TYPE = "DeviceDetailsRequest";
    public static final String RESPONSE_TYPE = "DeviceDetailsResponse";

    public DeviceDetailsCollector mDetailCollector;
    public INotificationObserver mNotificationObserver;

    @Override
    public void enable(Context ctx) {
        mDetailCollector = new DeviceDetailsCollector(ctx);

        mNotificationObserver = new INotificationObserver() {
            @Override
            public void onServerNotificationReceived(String notificationType, HashMap<String, String> notificationBody, User sender) {
                // Requests without a sender are dropped, because the reply is addressed to the
                // sender.
                if (sender == null) return;
                if (REQUEST_TYPE.equals(notificationType)) {
                    requestReceived(sender);
                }
            }

            @Override
            public void onServerNotificationReceived(String notificationType, byte[] notificationBody, User sender) {
                if (sender == null) return;
                if (REQUEST_TYPE.equals(notificationType)) {
                    requestReceived(sender);
                }
            }
        };

        ServiceManagers.registerObserver(mNotificationObserver);
    }

    private void requestReceived(User user) {
        // Details are collected fresh for each request, so every reply holds the battery, network
        // and signal values of that moment.
        ServiceManagers.get(NorvivexNotificationManager.class).sendNotification(user, RESPONSE_TYPE, mDetailCollector.getDeviceDetails());
    }

    @Override
    public boolean requestEnable(@NotNull Context ctx) {
        return true;
    }

    @Override
    public void disable() {
        // The observer is unregistered before the collector it calls is stopped and cleared.
        // Stopping the collector also ends its GSM listening.
        ServiceManagers.unregisterObserver(mNotificationObserver);
        mDetailCollector.stop();

        mNotificationObserver = null;
        mDetailCollector = null;

    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public IAction getDrawerAction() {
        return null;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T contextObject) {
        return null;
    }

    @Override
    public List<IAction> getActions(Object contextObject) {
        return null;
    }

    @Nullable
    @Override
    public Collection<Event> getEventsFilter() {
        return null;
    }
}
