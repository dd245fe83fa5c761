/*
 * Hooks guard tours into the app as a feature. `enable` adds a drawer entry that opens the guard
 * tour fragment and turns on the NFC and QR features. It routes each scanned code, tagged with its
 * source type, to the guard tour presenter. It also posts notifications whenever guard tour state
 * changes, for as long as the feature's lifecycle runs. For a tour that has not started,
 * `getActions` offers a start action that tells the presenter to start it for the current user on
 * the current server. `disable` turns the scanners off and stops the notification and
 * lifecycle-bound streams.
 */
package com.norvivex.flex.features.guard_tour;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody;
import com.norvivex.connectiongateway.retrofit.beans.GuardTour;
import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.R;
import com.norvivex.flex.features.ActionBuilder;
import com.norvivex.flex.features.FeatureUtils;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.IStatus;
import com.norvivex.flex.features.nfc.NfcFeature;
import com.norvivex.flex.features.qr_scan.QRFeature;
import com.norvivex.flex.maptool.MaptoolManager;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.rest.helpers.MaptoolHelper;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.LifeCycle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GuardTourFeature extends LifeCycle implements IFeature {

    public static final String TAG = "GuardTourFeature";

    public @Nullable IAction drawerAction;
    public @Nullable Context context;
    public @Nullable GuardTourNotification guardTourNotification;
    @NotNull
    public MaptoolHelper maptoolHelper = new MaptoolHelper();

    public FeatureManager fm = ServiceManagers.get(FeatureManager.class);

    @NotNull
    @Override
    public Collection<Event> getEventsFilter() {
        // An anonymous ArrayDeque subclass whose initializer block adds the seven guard tour
        // server events this feature handles.
        return new ArrayDeque<Event>() {{
            add(Event.GUARD_TOUR_CHECKPOINT);
            add(Event.GUARD_TOUR_UPDATED);
            add(Event.GUARD_TOUR_CREATED);
            add(Event.GUARD_TOUR_DELETED);
            add(Event.GUARD_TOUR_STARTED);
            add(Event.GUARD_TOUR_FINISHED);
            add(Event.GUARD_TOUR_STOPPED);
        }};
    }

    @Override
    public boolean requestEnable(@NotNull Context context) {
        return true;
    }

    @Override
    public void enable(Context activityContext) {
        drawerAction = new ActionBuilder(activityContext, GuardTourFeature.class)
                .setTitle(R.string.guard_toor)
                .setIcon(R.drawable.ic_action_guardtour_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(132)
                .setFragment(FeatureUtils.newFragment(GuardTourFragment.class.getName(), new Bundle(), false, true))
                .build();

        // The context is stored before the notification is built from it. `getActions` also relies
        // on it for building actions and for toast strings, so `enable` has to run before
        // `getActions`.
        context = activityContext;

        // Each scanner is enabled before its instance is fetched; its listener passes the scanned
        // value to `pocessCode` together with the matching MaptoolManager type.
        fm.enableFeature(NfcFeature.class);
        NfcFeature nfcFeature = fm.getFeature(NfcFeature.class);
        nfcFeature.registerListener(tag -> pocessCode(tag, MaptoolManager.Companion.getNFC()));

        fm.enableFeature(QRFeature.class);
        QRFeature qrFeature = fm.getFeature(QRFeature.class);
        qrFeature.registerListener(qr -> pocessCode(qr, MaptoolManager.Companion.getQR()));

        guardTourNotification = new GuardTourNotification(context);

        // `bindToLifecycle` ties this stream to the feature's lifecycle, so the `stop()` in
        // `disable` ends it. Errors are printed and then replaced by a source that emits nothing,
        // so no error reaches `subscribe`.
        maptoolHelper.wt()
                .flatMap(MaptoolManager::getGuardTourStateChanged)
                .compose(bindToLifecycle())
                .doOnNext(guardTourNotification::onGuardTourStateChanged)
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(observer -> {})
                .subscribe();
    }

    @Override
    public IAction getDrawerAction() {
        return drawerAction;
    }

    /**
     * Sends a scanned code and its source type to the guard tour presenter. A failure is only
     * printed, and the stream ends silently.
     */
    private void pocessCode(String code, String type) {

        maptoolHelper.wt()
                .map(MaptoolManager::getGuardTourPresenter)
                .doOnNext(guardTourPresenter -> guardTourPresenter.onCodeReceived(code, type))
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(observer -> {})
                .subscribe();
    }

    @Override
    public void disable() {
        fm.disableFeature(NfcFeature.class);
        fm.disableFeature(QRFeature.class);

        // The notification object exists only after `enable`, hence the null check.
        if (guardTourNotification != null) guardTourNotification.stop();
        maptoolHelper.pause();
        stop();
    }

    @Override 
    public List<IAction> getActions(Object anObject) {
        List<IAction> list = new ArrayList<>();
        if (anObject instanceof GuardTour) {
            GuardTour tour = (GuardTour) anObject;

            // The start action is offered only for tours that have not started; a started tour, or
            // any non-GuardTour object, gets an empty list.
            if(!tour.getStarted()) {
                list.add(new ActionBuilder(context, GuardTourFeature.class)
                        .setIcon(R.drawable.ic_guard_tour_start)
                        .setClosable(true)
                        .setTitle(R.string.maptool_guardtour_start)
                        .setContextRunnable(context -> {

                            // The toast is shown on the runnable's context, but its text is read
                            // from the context stored in `enable`.
                            Toast.makeText(context, this.context.getResources().getString(R.string.active_tour_is) + " " + tour.getName(), Toast.LENGTH_SHORT).show();

                            User currentUser = ServiceManagers.get(UserManager.class).getCurrentUser();

                            // The start request carries the current user's id and the configured
                            // server id.
                            maptoolHelper.wt().
                                    map(MaptoolManager::getGuardTourPresenter).
                                    doOnNext(guardTourPresenter -> guardTourPresenter.startGuardToor(tour,new AssignGuardTourBody.UserID(currentUser.getId(), ServiceManagers.get(ServerConfigManager.class).getServerId()))).
                                    subscribe();

                        })
                        .build());
            }
        }

        return list;
    }

    @Override
    public <T> List<IStatus<T>> getStatuses(T anObject) {
        // No statuses are provided; callers receive null, not an empty list.
        return null;
    }

    @Override
    public IProtocolHandler getProtocolHandler() {
        return null;
    }
}
