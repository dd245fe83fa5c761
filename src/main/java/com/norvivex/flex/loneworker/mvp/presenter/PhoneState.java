/*
 * Listens for telephony call-state changes and republishes them as a Boolean stream. It emits true
 * while a call rings or is off-hook, and false once the line goes idle. The BehaviorSubject starts
 * at false and replays the latest value to each new subscriber, so a late observer sees the
 * current call state at once.
 */
package com.norvivex.flex.loneworker.mvp.presenter;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class PhoneState extends PhoneStateListener {

    public static final String TAG = PhoneState.class.getSimpleName();

    public BehaviorSubject<Boolean> isCallActive = BehaviorSubject.createDefault(false);

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        Log.d(TAG, "onCallStateChanged() called with: state = [" + state + "], incomingNumber = [" + incomingNumber + "]");
        // A state value other than these three falls through without emitting, so the last value
        // stays in place.
        switch (state) {
            /* Out going call */
            case TelephonyManager.CALL_STATE_OFFHOOK:
            /* Incoming  call */
            case TelephonyManager.CALL_STATE_RINGING:
                isCallActive.onNext(true);
                break;
            /* Stop call */
            case TelephonyManager.CALL_STATE_IDLE:
                isCallActive.onNext(false);
                break;
        }
    }

    public Observable<Boolean> isCallActive() {
        return isCallActive;
    }
}
