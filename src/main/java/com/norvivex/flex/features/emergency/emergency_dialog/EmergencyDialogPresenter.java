/*
 * Runs the emergency countdown behind EmergencyDialog and reports how it ended. start opens the
 * dialog through the dialog manager and feeds a seconds value into timer. timer turns that value
 * into progress steps from 0 to PROGRESS_MAX_VALUE, and each step is pushed to time and checked.
 * Reaching the end emits 100 on result and cancelling emits 200. A stop pushes -1 to time and
 * false to playSound, which the bound dialog turns into closing and silencing. The subjects are
 * state shared between callers of start and the dialog bound in bindView.
 */
package com.norvivex.flex.features.emergency.emergency_dialog;

import android.annotation.SuppressLint;
import android.util.Log;

import com.norvivex.flex.R;
import com.norvivex.flex.loneworker.mvp.model.managers.base.CancelEmergencyDialogReaction;
import com.norvivex.flex.loneworker.mvp.model.managers.base.CancelLwpEmergencyTimer;
import com.norvivex.flex.loneworker.mvp.model.managers.base.ReactionManager;
import com.norvivex.flex.loneworker.mvp.model.preferences.DeferredEmergencyPreferences;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.utils.Presenter;
import com.norvivex.flex.utils.RxTracer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class EmergencyDialogPresenter extends Presenter implements ReactionManager, CancelEmergencyDialogReaction, CancelLwpEmergencyTimer {
    public static final String TAG = "EmergencyDialogPresenter";
    public static final long PROGRESS_MAX_VALUE = 360L;
    public static final int MILLS_IN_SECONDS = 1000;

    public static final int LWP_EMERGENCY_DIALOG_TEXT = R.string.lwp_settings_dialog_text;
    @NotNull
    public BehaviorSubject<Long> timer = BehaviorSubject.create();
    /**
     * Starts at -1, the same value stopTimer produces, which the dialog treats as a request to
     * close.
     */
    @NotNull
    public BehaviorSubject<Integer> time = BehaviorSubject.createDefault(-1);
    @NotNull
    public BehaviorSubject<Integer> text = BehaviorSubject.create();
    @NotNull
    public PublishSubject<Boolean> playSound = PublishSubject.create();
    /**
     * Emits 100 when the countdown completes and 200 when it is cancelled; start also returns 200
     * directly when it skips the dialog.
     */
    @NotNull
    public PublishSubject<Integer> result = PublishSubject.create();

    public final DeferredEmergencyPreferences deferredEmergencyPreferences;

    public IFlexDialogManager mDialogManager = ServiceManagers.get(IFlexDialogManager.class);

    @NotNull
    public Observable<Boolean> emergencySubject;

    public BehaviorSubject<Boolean> emergencyDialogFired = BehaviorSubject.createDefault(false);

    public EmergencyDialogPresenter(@NotNull Observable<Boolean> emergencySubject, DeferredEmergencyPreferences deferredEmergencyPreferences) {
        super();
        this.emergencySubject = emergencySubject;
        this.deferredEmergencyPreferences = deferredEmergencyPreferences;

        emergencySubject.filter(started -> started)
                .compose(bindToLifecycle())
                .doOnNext(started -> stopTimer())
                .subscribe();

        // switchMap drops the previous countdown whenever timer gets a new value, so stopTimer's
        // -1 replaces a running count with a single -1. If this chain ends, for example after stop
        // completes timer, the dialog is removed.
        timer
                .switchMap(this::startTimer)
                .compose(bindToLifecycle())
                .compose(RxTracer.log(TAG, "EmergencyDialogPresenter"))
                .doOnNext(time::onNext)
                .doOnNext(this::checkEmergency)
                .doOnTerminate(() -> mDialogManager.removeDialog(EmergencyDialog.class))
                .subscribe();
    }

    private void checkEmergency(@NotNull Integer progress) {
        if (progress >= PROGRESS_MAX_VALUE) {
            result.onNext(100);
            stopTimer();
        }
    }

    public void stopTimer() {
        timer.onNext(-1L);
        playSound.onNext(false);
    }

    @NotNull
    private ObservableSource<Integer> startTimer(@NotNull Long seconds) {
        // Non-negative seconds give 361 values, 0 through 360, the first at once, with a period of
        // seconds*1000/360 ms clamped to 1..1000. For 36 s the period is 100 ms and 360 arrives
        // after 36 s. For 600 s the period clamps to 1000 ms, so the count ends after 360 s.
        if (seconds < 0) {
            return Observable.just(-1);
        } else {
            // increase progress counter every n milliseconds to make progress_max_value in seconds time
            return Observable.intervalRange(0, PROGRESS_MAX_VALUE + 1, 0, Math.max(1L, Math.min((seconds * MILLS_IN_SECONDS) / PROGRESS_MAX_VALUE, (long) MILLS_IN_SECONDS)), TimeUnit.MILLISECONDS).map(Long::intValue);
        }
    }

    @NotNull
    public Observable<Integer> start(int resource, long seconds) {
        // Waits up to one second for emergencySubject's first value and defaults to false. If an
        // emergency is already under way, or the dialog manager refuses to add the dialog, 200 is
        // returned at once. Otherwise text and timer are set and the first result is returned, and
        // disposing that subscription removes the dialog.
        return emergencySubject
                .timeout(1L, TimeUnit.SECONDS, Observable.just(false))
                .first(false)
                .toObservable()
                .compose(RxTracer.log(TAG, "start"))
                .switchMap(isStarted -> {
                    if (isStarted) {
                        Log.i(TAG, "emergencySubject isStarted=" + isStarted + " getLwpDeferredEmergencyType=" + deferredEmergencyPreferences.getDeferredEmergencyType());
                        return Observable.just(200);
                    }
                    if (!mDialogManager.addDialog(EmergencyDialog.class)) {
                        return Observable.just(200);
                    }

                    text.onNext(resource);
                    timer.onNext(seconds);
                    return result.doOnDispose(() -> mDialogManager.removeDialog(EmergencyDialog.class)).take(1);
                });
    }

    public void cancelTimer() {
        stopTimer();
        result.onNext(200);
    }

    public void bindView(@NotNull EmergencyDialog emergencyDialog) {
        // Marks the dialog as shown, which the four-argument start checks and dialogShowed
        // exposes. Each stream is tied to the view's lifecycle, delivered on the main thread, and
        // swallows errors.
        emergencyDialogFired.onNext(true);
        time.compose(bindToViewLifecycle(emergencyDialog)).compose(RxTracer.log(TAG, "bindView"))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(emergencyDialog::setTime)
                .doOnError(Throwable::printStackTrace).onErrorResumeNext(observer -> {}).subscribe();
        text.compose(bindToViewLifecycle(emergencyDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(emergencyDialog::setText)
                .doOnError(Throwable::printStackTrace).onErrorResumeNext(observer -> {}).subscribe();
        playSound.compose(bindToViewLifecycle(emergencyDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(emergencyDialog::stopDialogSound)
                .onErrorResumeNext(observer -> {}).subscribe();
    }

    @Override
    public void unbindView(Object view) {
        super.unbindView(view);
        emergencyDialogFired.onNext(false);
    }

    @Override
    public void stop() {
        super.stop();
        stopTimer();
        // Completing the subjects ends their streams for good, so a later timer.onNext starts no
        // new countdown.
        playSound.onComplete();
        timer.onComplete();
        result.onComplete();
    }

    public void pause() {
        stopTimer();
    }

    @Override
    public Observable<Integer> reaction(long remainedTime) {
        return start(LWP_EMERGENCY_DIALOG_TEXT, remainedTime);
    }

    @Override
    public void cancelLwpTimer() {
        // Cancels only a countdown whose current text is LWP_EMERGENCY_DIALOG_TEXT; dialogs
        // started with other text keep running.
        if (this.text.hasValue() && this.text.getValue() == LWP_EMERGENCY_DIALOG_TEXT)
            cancelTimer();
    }

    @SuppressLint("CheckResult")
    public void start(int resource, long seconds, @NotNull Runnable runnable, int when) {
        // Does nothing while a dialog is bound. Otherwise the runnable runs on the main thread
        // only when the outcome equals when, such as 100 or 200.
        if (emergencyDialogFired.getValue()) {
            return;
        }
        this.start(resource, seconds)
                .compose(bindToLifecycle())
                .filter(size -> size == when)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> runnable.run(), Throwable::printStackTrace);
    }

    @Override
    public Observable<Boolean> dialogShowed() {
        return emergencyDialogFired;
    }
}
