package com.norvivex.flex.features.qr_scan;

import android.content.Context;
import android.content.Intent;

import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.features.ITextListener;
import com.norvivex.flex.service.IProtocolHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The QR twin of NfcFeature: its drawer action opens QRScanActivity, and each scanned text goes to
 * the text listeners (EmcFeature, GuardTourFeature).
 * Not in FeaturesConfig: the features that need scans enable it.
 */
public class QRFeature implements IFeature {

    public Context mCtx;
    public final List<ITextListener> qrListeners = Collections.synchronizedList(new ArrayList<>());
    public IAction drawerAction;

    @Override
    public IAction getDrawerAction() {
        return drawerAction;
    }

    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }

    @Override
    public void enable(Context context) {
        mCtx = context;
        drawerAction = new ActionBuilder(mCtx, QRFeature.class)
                .setTitle(R.string.feature_qr_title)
                .setIcon(R.drawable.ic_action_qrscan_active)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(131)
                .setClosable(true)
                .setHideDrawer(true)
                .setContextRunnable(this::startQrScan).build();
    }

    public void startQrScan(Context context) {
        context.startActivity(new Intent(context, QRScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void disable() {
        mCtx = null;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T obj) {
        return null;
    }

    @Override
    public List<IAction> getActions(Object obj) {
        return null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public @Nullable Collection<Event> getEventsFilter() {
        return null;
    }

    public void registerListener(ITextListener listener) {
        qrListeners.add(listener);
    }

    public void unregisterListener(ITextListener listener) {
        qrListeners.remove(listener);
    }

    public void onTagScaned(String code) {
        synchronized (qrListeners) {
            for (ITextListener listener : qrListeners) {
                listener.onTagScaned(code);
            }
        }
    }
}
