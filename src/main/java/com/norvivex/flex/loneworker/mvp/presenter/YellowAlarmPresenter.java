/*
 * Drives a yellow-alarm countdown for a view. Remaining seconds fetched from the interactor go
 * into timerStarter, whose switchMap runs a one-second countdown that updates timer and state and
 * raises a YELLOW_ALARM event at 15 seconds left. That event asks the interactor for a reaction,
 * which either restarts the alarm on the server or sends the emergency. start, finish and restart
 * call the server, publish the error state, then fetch the remaining time again so the countdown
 * resyncs. Periodic start events refetch the time, and periodic stop events end the countdown.
 */
package com.norvivex.flex.loneworker.mvp.presenter;

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse;
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.connectiongateway.retrofit.beans.YellowTimeLeft;
import com.norvivex.connectiongateway.retrofit.sse.Event;
import com.norvivex.flex.loneworker.mvp.model.managers.base.ReactionManager;
import com.norvivex.flex.loneworker.mvp.model.managers.beans.ReactionPair;
import com.norvivex.flex.loneworker.mvp.view.YellowAlarmView;
import com.norvivex.flex.utils.Presenter;
import com.norvivex.flex.utils.errors.BaseBusinessThrowable;
import com.norvivex.flex.utils.errors.ThrowableConverter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class YellowAlarmPresenter extends Presenter {

    /**
     * Seconds left at which the emergency is raised. A countdown passing through 15 fires it once,
     * and a starting value below 15 fires it at once.
     */
    public static final long EMERGENCY_TIMER_VALUE = 15;

    public PublishSubject<EmergencyEventType> emergencyEventSubject = PublishSubject.create();

    /**
     * Starts at 0. start() and restart() read it as a guard, and bindView forwards only changed
     * values to the view.
     */
    public BehaviorSubject<Integer> state = BehaviorSubject.createDefault(0);
    /**
     * Latest seconds left, or -1 when no countdown runs. Its current value is passed to
     * processEmergency.
     */
    public BehaviorSubject<Long> timer = BehaviorSubject.create();

    public BehaviorSubject<BaseBusinessThrowable> error = BehaviorSubject.create();
    /**
     * Each value pushed here restarts the countdown from that many seconds, because switchMap
     * drops the previous countdown.
     */
    public BehaviorSubject<Long> timerStarter = BehaviorSubject.create();
    public LwpManager interactor;

    public YellowAlarmPresenter(LwpManager interactor) {
        this.interactor = interactor;
        YellowAlarmPresenter yellowAlarmPresenter = this;
        // Only PERIODIC_START and PERIODIC_STOP reach processEvent. An upstream error is swapped
        // for a source that never emits, so the chain ends without error.
        interactor.getEvents()
                .filter(event -> event == Event.PERIODIC_START || event == Event.PERIODIC_STOP)
                .compose(bindToLifecycle())
                .doOnNext(event -> yellowAlarmPresenter.processEvent(event))
                .onErrorResumeNext(observer -> {})
                .subscribe();

        timerStarter.compose(bindToLifecycle())
                .switchMap(timeLeft -> yellowAlarmPresenter.refreshTimer(timeLeft))
                .compose(bindToLifecycle())
                .doOnNext(timer::onNext)
                .doOnNext(timeLeft -> yellowAlarmPresenter.updateState(timeLeft))
                .doOnNext(timeLeft -> yellowAlarmPresenter.checkEmergency(timeLeft))
                .subscribe();

        // Each emergency event asks the interactor for a reaction, passing the current timer
        // value. A cancel code restarts the alarm, and a timeout code sends a YELLOW_ALARM
        // emergency. switchMap drops a pending reaction when a newer event arrives.
        emergencyEventSubject.compose(bindToLifecycle())
                .switchMap(type -> interactor.processEmergency(type, timer.getValue()))
                .compose(bindToLifecycle())
                .doOnNext(pair -> {
                    if (pair.getReaction() == ReactionManager.CANCEL_CODE) {
                        yellowAlarmPresenter.restart();
                    }
                })
                .doOnNext(pair -> {
                    if (pair.getReaction() == ReactionManager.TIMEOUT_CODE) {
                        interactor.getEmergencyManager().sendEmergency(EmergencyEventType.YELLOW_ALARM);
                    }
                })
                .subscribe();
        refrechState(interactor);
    }

    private void checkEmergency(Long timeLeft) {
        // Fires only on the tick equal to exactly 15. A countdown started at 20 therefore raises
        // it once, five seconds in.
        if (timeLeft == EMERGENCY_TIMER_VALUE) {
            emergencyEventSubject.onNext(EmergencyEventType.YELLOW_ALARM);
        }
    }

    private void updateState(Long timeLeft) {
        // Both the -1 of an idle timer and the final 0 tick map to STATE_START.
        if (timeLeft <= 0) {
            state.onNext(YellowAlarmView.STATE_START);
        } else {
            state.onNext(YellowAlarmView.STATE_TIMER);
        }
    }

    /**
     * Fetches the remaining seconds and restarts the countdown with them. A failed request becomes
     * 0, which stops the countdown and makes the timer show -1.
     */
    private void refrechState(LwpManager interactor) {
        interactor
                .timeLeftYellow()
                .compose(bindToLifecycle())
                .map(YellowTimeLeft::getTimeLeft)
                .onErrorReturnItem(0L)
                .doOnNext(timerStarter::onNext)
                .subscribe();
    }

    /**
     * For 3 it emits 3, 2, 1, 0 one second apart, starting at once; intervalRange counts second +
     * 1 values, so the final 0 is included. For 10, which is below 15, the timer is set to 10 and
     * the emergency fires before the countdown begins.
     */
    private ObservableSource<Long> refreshTimer(Long second) {
        if (second <= 0L) {
            return Observable.just(-1L);
        }
        if (second < EMERGENCY_TIMER_VALUE) {
            timer.onNext(second);
            emergencyEventSubject.onNext(EmergencyEventType.YELLOW_ALARM);
        }
        return Observable
                .intervalRange(0, second + 1, 0, 1, TimeUnit.SECONDS)
                .map(aLong -> second - aLong);
    }

    private void processEvent(Event event) {
        switch (event) {

            case PERIODIC_START:
                refrechState(interactor);
                break;

            case PERIODIC_STOP:
                // Pushing 0 cancels the running countdown, and refreshTimer emits -1 in its place.
                timerStarter.onNext(0L);
                break;
        }
    }

    public void start() {
        // Does nothing while state is null or 1. Otherwise it resets state to 0 before asking the
        // server to start.
        if (state.getValue() == null || state.getValue().equals(1)) return;
        state.onNext(0);
        YellowAlarmPresenter interactorPresenter = this;
        interactor
                .startYellow()
                .onErrorReturn(interactorPresenter::updateError)
                .compose(bindToLifecycle())
                .doOnNext(response -> interactorPresenter.refrechState(interactor))
                .doOnNext(response -> error.onNext(ThrowableConverter.noException()))
                .subscribe();
    }

    public void finish() {
        YellowAlarmPresenter interactorPresenter = this;
        interactor
                .stopYellow()
                .onErrorReturn(this::updateError)
                .compose(bindToLifecycle())
                .doOnNext(response -> interactorPresenter.refrechState(interactor))
                .doOnNext(response -> error.onNext(ThrowableConverter.noException()))
                .subscribe();
    }

    public void restart() {
        // Runs only when state is non-null and not 0.
        if (state.getValue() == null || state.getValue().equals(0)) return;
        YellowAlarmPresenter interactorPresenter = this;
        interactor
                .restartYellow()
                .onErrorReturn(this::updateError)
                .compose(bindToLifecycle())
                .doOnNext(response -> interactorPresenter.refrechState(interactor))
                .doOnNext(response -> error.onNext(ThrowableConverter.noException()))
                .subscribe();
    }

    @Override
    public void stop() {
        finish();
    }

    /**
     * Publishes the business form of the failure and returns an empty response so the calling
     * chain keeps going.
     */
    private BaseResponse updateError(Throwable e) {
        error.onNext(ThrowableConverter.convertToBusiness(e));
        return new BaseResponse();
    }

    /**
     * Forwards state changes, timer ticks and errors to the view on the main thread, each
     * subscription composed with the view's lifecycle. Repeated state values are filtered out.
     */
    public void bindView(YellowAlarmView view) {
        state
                .compose(bindToViewLifecycle(view))
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(view::setState)
                .onErrorReturnItem(0)
                .subscribe();

        timer
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(view::tick)
                .onErrorReturnItem(-1L)
                .subscribe();

        error
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(view::onError)
                .onErrorReturnItem(ThrowableConverter.noException())
                .subscribe();
    }

    public Observable<Long> getTimer() {
        return timer;
    }
}
