/*
 * Combines the lone-worker user properties, the user state and a server-side enabled flag into one
 * stream, and pushes each combination to a settings view on the main thread. bindView registers
 * this presenter as a connection observer, subscribes to the combined stream and then pushes the
 * current flag. Each later Synchronised connection state re-reads the flag through the same
 * subject. unbindView reverses both registrations, so the two calls are meant to be paired.
 */
package com.norvivex.flex.features.lone_worker.presenter;

import android.util.Log;

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties;
import com.norvivex.connectiongateway.retrofit.beans.Position;
import com.norvivex.flex.features.SMHelpers;
import com.norvivex.flex.loneworker.mvp.view.LwpSettingsView;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.IConnectionObserver;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper;
import com.norvivex.flex.utils.CrashSilentHandler;
import com.norvivex.flex.utils.Presenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;

public class LwpPresenter extends Presenter implements IConnectionObserver {

    public static final String TAG = "LwpPresenter";

    public final GatewayHelper gatewayHelper = new GatewayHelper();
    /**
     * Holds the view subscription and is disposed in unbindView; RxJava disposes anything added to
     * an already disposed CompositeDisposable right away, so binding again on the same instance
     * after unbind delivers nothing.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts at false because combineLatest emits only after every source has emitted once; the
     * default lets the first emission depend only on the two gateway streams, with the settings
     * shown as disabled until a real flag arrives.
     */
    public BehaviorSubject<Boolean> serverLwpEnabledFlagSubject = BehaviorSubject.createDefault(false);

    public void bindView(LwpSettingsView view) {
        ServiceManagers.registerObserver(this);
        // Emits a new triple whenever any of the three sources emits, each time holding the latest
        // value of all three, so a flag change alone redraws the view with the last known user and
        // state.
        disposables.add(
                Observable.combineLatest(gatewayHelper.getLwpUser(), gatewayHelper.getLwpUserState(), serverLwpEnabledFlagSubject, Triple::new)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToViewLifecycle(view))
                        .doOnNext(triple -> Log.d(TAG, "getUserObservable() " + triple))
                        .subscribe(triple -> {
                            // Local copies, because the disabled branch below replaces both the
                            // state and the user before they reach the view.
                            int state = triple.getSecond();

                            LwpUserProperties user = triple.getFirst();

                            boolean hasFlags = triple.getThird();

                            // Without the server flag the settings are shown as disabled
                            if (!hasFlags) {
                                // The forced state 0 reaches view.updateSettings in place of the
                                // gateway's state.
                                state = 0;

                                // Rebuilds the properties with every value copied except one
                                // argument forced to false. A null position is replaced by a
                                // zero-filled Position, so the view never receives a null position
                                // on this path.
                                user = new LwpUserProperties(
                                        user.getId(),
                                        user.getCreatedAt(),
                                        user.getUpdatedAt(),
                                        user.getUserId(),
                                        user.getServerId(),
                                        user.getLastSensorCheck(),
                                        user.getSensorCheckError(),
                                        false,
                                        user.getActive(),
                                        user.getPanicCallEnabled(),
                                        user.getPanicSmsEnabled(),
                                        user.getPanicEmailEnabled(),
                                        user.getPanicPhoneNumber(),
                                        user.getEmergencySmsPhone(),
                                        user.getPanicEmailAdress(),

                                        user.getWarningTimer(),
                                        user.getPeriodicCheckEnabled(),
                                        user.getPeriodicAlarmDuration(),
                                        user.getManDownEnabled(),
                                        user.getNfcManDown(),
                                        user.getNfcConfirmManDown(),
                                        user.getTiltTimer(),
                                        user.getDegreeLimit(),
                                        user.getTrackMovementEnabled(),
                                        user.getInactivityTimer(),
                                        user.getImpactDetectionEnabled(),
                                        user.getImpactThreshold(),
                                        user.getImpactTime(),
                                        user.getBatteryEmergencyCallEnabled(),
                                        user.getBatteryLevelMonitor(),
                                        user.getBatteryLevelAlarm(),
                                        user.getBatteryLevelWarning(),
                                        user.getDisconnectMonitor(),
                                        user.getConnectMonitor(),
                                        user.getYellowAlarmCheckTime(),
                                        user.getFallDetectionEnabled(),
                                        user.getFallThreshold(),
                                        user.getFallTime(),
                                        user.getDisableOnCharging(),
                                        user.getEnableGpsTest(),
                                        user.getEnableBluetoothTest(),
                                        user.getEnableWifiTest(),
                                        user.getSensorCheckPeriod(),
                                        user.getPosition() == null ? new Position(0, null, 0L, 0, 0, 0.0, 0.0, 0, 0.0, 0.0, 0.0, 0.0) : user.getPosition(),
                                        user.getEnableGsmTest(),
                                        user.getVehicle()
                                );
                            }

                            Log.i("lonewworkerfeature", "LwpPresenter getEnabled->" + user.getEnabled());
                            // Receives either the gateway values unchanged (flag true) or the
                            // overridden copy and state 0 (flag false).
                            view.updateSettings(user, state);
                        }, CrashSilentHandler::new));
        // Called after subscribing, so the pushed value replaces the default false in the running
        // combineLatest and triggers one more redraw.
        updateLwpFlags();
    }

    @Override
    public void unbindView(@NotNull Object view) {
        // Unregisters first so a late Synchronised callback cannot push a flag after the
        // subscription is gone.
        ServiceManagers.unregisterObserver(this);
        disposables.dispose();
        super.unbindView(view);
    }

    @Override
    public void onConnectionStateChanged(IConnectionState state) {
        // Only the Synchronised state re-reads the flag; other states keep the last value in the
        // subject.
        if (state.getState() == IConnectionState.State.Synchronised) {
            updateLwpFlags();
        }
    }

    private void updateLwpFlags() {
        boolean hasFlags = SMHelpers.getLwpEnabledFlags();
        // BehaviorSubject does not skip repeated values, so pushing the same flag still makes
        // combineLatest emit and the view is redrawn.
        serverLwpEnabledFlagSubject.onNext(hasFlags);
    }
}
