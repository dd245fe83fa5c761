package com.norvivex.flex.common.gsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.IServiceManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The GSM side of the phone: whether a call rings or is active (from the PHONE_STATE broadcasts)
 * and whether a SIM card is ready.
 */
public class TelephonyManagerWrapper implements IServiceManager {

    private final BehaviorSubject<Boolean> callActive = BehaviorSubject.createDefault(false);

    private Context context;

    public static TelephonyManagerWrapper getInstance() {
        return ServiceManagers.get(TelephonyManagerWrapper.class);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Ringing counts as active, as in NorvivexTelephonyManager.
                callActive.onNext(TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                        || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state));
            }
        }
    };

    public void start(Context ctx) {
        context = ctx.getApplicationContext();
        context.registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void stop() {
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
        callActive.onNext(false);
    }

    /**
     * Emits the current state at once, then each change.
     */
    public Observable<Boolean> isCallActive() {
        return callActive.distinctUntilChanged();
    }

    public boolean isGsmCallActive() {
        return Boolean.TRUE.equals(callActive.getValue());
    }

    public boolean isSimSupported() {
        Context ctx = context != null ? context : ServiceManagers.getApplicationContext();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
