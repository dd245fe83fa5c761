/*
 * Raises a PERIODIC_CHECK alarm every configured number of seconds while started, using an RxJava
 * interval built once in the constructor.
 */
package com.norvivex.flex.loneworker.mvp.model.detectors.periodic_check;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.flex.loneworker.mvp.model.detectors.Detector;
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback;
import com.norvivex.flex.loneworker.mvp.model.detectors.periodic_check.beans.PeriodicCheckSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class PeriodicCheckDetector extends Detector {
    public Observable<Long> timeObservable;
    public SensorEventCallback eventCallback;
    public Disposable disposable;

    public PeriodicCheckDetector(PeriodicCheckSettings checkSettings,
                                 SensorEventCallback eventCallback) {
        this.eventCallback = eventCallback;
        timeObservable = Observable.interval(checkSettings.getTime(), TimeUnit.SECONDS);
    }

    @Override public void startInner() {
        // The interval is cold, so each start counts from zero: with 300 s, alarms come 300 s, 600
        // s and so on after start, on RxJava's computation scheduler rather than the caller's
        // thread.
        disposable = timeObservable.subscribe(tick -> eventCallback.alarm(EmergencyEventType.PERIODIC_CHECK));
    }

    @Override public void stopInner() {
        disposable.dispose();
    }
}
