/*
 * Counts down once per second from the given seconds, raised to at least 20: time 5 emits 20, 19,
 * and so on down to 0, the first after one second, then completes.
 */
package com.norvivex.flex.loneworker.mvp.model.managers;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class TimerManager {

    public Observable<Long> tickTock(long time) {
        final long controlDurationS = Math.max(time, 20);
        return Observable.interval(1, TimeUnit.SECONDS).map(aLong -> controlDurationS - aLong)
                         .takeUntil(aLong -> aLong == 0);
    }
}
