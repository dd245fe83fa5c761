/*
 * Runs the emergency screen's automatic push-to-talk countdown and forwards server stop
 * notifications to the emergency feature. The constructor subscribes to the feature's start and
 * restart streams. On a fresh, non-video emergency start, it loads a timeout from the user config
 * and runs a per-second countdown into countDownPttTimeoutTimer. bindView then attaches progress
 * and completion observers to that shared subject. When the countdown reaches 0, recording and PTT
 * blocking are released. Any emission on stopPttTimeoutTimer ends both the timer and the
 * observers. stop() drops the subscriptions and the notification observer.
 */
package com.norvivex.flex.features.emergency.presenter;

import android.util.Log;

import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.features.emergency.view.IEmergencyView;
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature;
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature;
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature;
import com.norvivex.flex.loneworker.mvp.model.preferences.DeferredEmergencyPreferences;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.notification.INotificationObserver;
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.CrashSilentHandler;
import com.norvivex.flex.utils.Presenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Presenter for {@link IEmergencyView}
 */
public class EmergencyPresenter extends Presenter implements IEmergencyPresenter {
    public static final String TAG = EmergencyPresenter.class.getSimpleName();

    public FeatureHelper<EmergencyCallFeature> emFeature = new FeatureHelper<>(EmergencyCallFeature.class);
    public FeatureHelper<LoneWorkerFeature> lwpFeature = new FeatureHelper<>(LoneWorkerFeature.class);

    /**
     * -1 means no countdown. 0 is the countdown's final value and is also used as the
     * intervalRange start and initial delay. "30" is the config fallback in seconds.
     */
    public static final long PTT_TIMEOUT_DEFAULT_TIMER_VALUE = -1;
    public static final String PTT_TIMEOUT_NO_CONFIG_VALUE = "30";
    public static final long PTT_TIMEOUT_STOP_TIMER_VALUE = 0;


    /**
     * A BehaviorSubject replays its latest value. A view bound mid-countdown gets the current
     * remaining seconds at once, and a view bound after the count reached 0 triggers completion
     * immediately.
     */
    public BehaviorSubject<Long> countDownPttTimeoutTimer = BehaviorSubject.createDefault(PTT_TIMEOUT_DEFAULT_TIMER_VALUE);
    /**
     * As a PublishSubject, a stop only ends subscriptions that already exist when it is emitted.
     * Observers created by a later bindView are not affected by an earlier stop.
     */
    public PublishSubject<Long> stopPttTimeoutTimer = PublishSubject.create();

    /**
     * Stays -1 until the first fresh non-video emergency start loads a value, and
     * bindPttTimeoutFeature does nothing while it is -1.
     */
    public long timerStartValue = PTT_TIMEOUT_DEFAULT_TIMER_VALUE;

    public UserManager userManager;
    public ChannelManager channelManager;
    public NorvivexAudioManager audioManager;
    public PttManager pttManager;
    public NorvivexNotificationManager notificationManager;
    public CompositeDisposable compositeDisposable = new CompositeDisposable();
    public final DeferredEmergencyPreferences deferredEmergencyPreferences;

    public PublishSubject<Boolean> isPttShown = PublishSubject.create();
    public boolean isPttShownLast = false;
    /**
     * Last non-bridge timeout loaded, in seconds; 0 until the first load.
     */
    public long pttShowTimeout = 0;

    public EmergencyPresenter(DeferredEmergencyPreferences deferredEmergencyPreferences,
                              ChannelManager channelManager,
                              UserManager userManager,
                              PttManager pttManager,
                              NorvivexAudioManager audioManager,
                              NorvivexNotificationManager notificationManager) {
        Log.i(TAG, "constructor");
        this.deferredEmergencyPreferences = deferredEmergencyPreferences;
        this.userManager = userManager;
        this.pttManager = pttManager;
        this.audioManager = audioManager;
        this.notificationManager = notificationManager;
        this.channelManager = channelManager;
        setupPttTimeoutFeature();
    }

    private void setupPttTimeoutFeature() {
        Log.i(TAG, "setupPttTimeoutFeature timerStartValue=" + timerStartValue);
        // The chain passes only starts that are not video emergencies, then waits for the restart
        // flag to be false. switchMap drops the previous countdown whenever either upstream emits
        // again.
        emFeature.use(feature -> feature
                .isEmergencyStarted()
                .filter(it -> {
                    Log.i(TAG, String.format("setupPttTimeoutFeature isStarted=%s isVideoEmergency=%s", it, feature.isVideoEmergency()));
                    return it && !feature.isVideoEmergency();
                })
                .switchMap(it -> feature.isEmergencyRestarted())
                .filter(it -> !it)
                .switchMap(started -> {
                    timerStartValue = loadPttTimeoutMaxValue();
                    Log.i(TAG, String.format("setupPttTimeoutFeature after config update timerStartValue=%d restarted=%s", timerStartValue, started));
                    return makePttTimeoutTimer(timerStartValue);
                })
                .subscribe(seconds -> {
                    // The no-timeout path emits -1, so the PTT is treated as already shown; a
                    // running countdown sets it only at 0.
                    isPttShownLast = seconds <= 0;
                }, CrashSilentHandler::new));
    }

    /**
     * Bridge channels get 0. Otherwise the config is parsed: "45" gives 45, "abc" fails to 0, and
     * "0", "-5" and the 0 fallback all become -1.
     */
    private long loadPttTimeoutMaxValue() {
        // Returns before pttShowTimeout is assigned, so pttTimeout() keeps the previous non-bridge
        // value.
        if (channelManager.getCurrentChannel().isBridge()) {
            return 0;
        }

        String emPttTimeout = userManager.getCurrentUser().getConfig("em_auto_ptt_timeout", PTT_TIMEOUT_NO_CONFIG_VALUE);
        Long progressMax = 0L;
        try {
            // Integer.decode also accepts hex and octal forms such as "0x1E" or "036"; both give
            // 30.
            progressMax = Long.valueOf(Integer.decode(emPttTimeout));
        } catch (NumberFormatException ignore) {
        }
        if (progressMax <= 0) {
            progressMax = PTT_TIMEOUT_DEFAULT_TIMER_VALUE;
        }
        pttShowTimeout = progressMax;
        return progressMax;
    }

    private Observable<Long> makePttTimeoutTimer(long startTimerValue) {
        Log.i(TAG, "makePttTimeoutTimer startValue=" + startTimerValue);
        // This single -1 is not pushed into countDownPttTimeoutTimer, so the bound views see no
        // progress.
        if (startTimerValue == PTT_TIMEOUT_DEFAULT_TIMER_VALUE) {
            return Observable.just(startTimerValue);
        }
        // For 30, intervalRange(0, 31, 0, 1 s) emits 0..30 starting immediately. The map turns
        // that into 30, 29, …, 0, with 0 arriving after 30 seconds. A start value of 0 emits a
        // single 0 at once.
        return Observable
                .intervalRange(PTT_TIMEOUT_STOP_TIMER_VALUE, startTimerValue + 1, PTT_TIMEOUT_STOP_TIMER_VALUE, 1, TimeUnit.SECONDS)
                .map(seconds -> startTimerValue - seconds)
                .takeUntil(stopPttTimeoutTimer)
                .doOnNext(it -> countDownPttTimeoutTimer.onNext(it));
    }

    @Override
    public void bindView(IEmergencyView view) {
        Log.i(TAG, "bindView");
        // The notification observer is registered for every emergency, but the countdown views are
        // bound only for non-video ones.
        emFeature.use(feature -> {
            onBindView();
            if (feature.isVideoEmergency()) return;
            bindPttTimeoutFeature(view);
        });
    }

    private void onBindView() {
        new FeatureHelper<>(TTPtvFeature.class).use(it -> it.getVideoCallProvider().cancelClick());
        new FeatureHelper<>(TTVideoCallFeature.class).use(it -> it.getVideoCallProvider().cancelClick());
        ServiceManagers.registerObserver(mNotificationObserver);
    }

    private void bindPttTimeoutFeature(IEmergencyView view) {
        Log.i(TAG, String.format("bindPttTimeoutFeature timerValue=%d progressValue=%d", timerStartValue, countDownPttTimeoutTimer.getValue()));
        // The countdown is not configured or has not started yet.
        if (timerStartValue == PTT_TIMEOUT_DEFAULT_TIMER_VALUE) return;

        // Drops observers from a previous binding so that rebinding does not run
        // onPttTimeoutCompleted or the progress updates twice.
        compositeDisposable.clear();
        // Fires onPttTimeoutCompleted on the main thread each time the countdown emits 0.
        Disposable restartObserver = countDownPttTimeoutTimer
                .filter(runTimeValue -> runTimeValue == PTT_TIMEOUT_STOP_TIMER_VALUE)
                .takeUntil(stopPttTimeoutTimer)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(runTimeout -> onPttTimeoutCompleted(view),
                        throwable -> {
                            Log.e(TAG, "bindPttTimeoutFeature failed:" + throwable.getMessage());
                            new CrashSilentHandler(throwable);
                        });

        // doOnSubscribe sets the progress maximum before the replayed current value reaches
        // updatePttTimeoutProgress.
        Disposable progressObserver = countDownPttTimeoutTimer
                .compose(bindToViewLifecycle(view))
                .takeUntil(stopPttTimeoutTimer)
                .doOnSubscribe(it -> view.setPttTimeoutProgressMax(timerStartValue))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::updatePttTimeoutProgress,
                        CrashSilentHandler::new);

        compositeDisposable.add(restartObserver);
        compositeDisposable.add(progressObserver);
        // On a bridge channel the observers just created are ended immediately, so a 0 countdown
        // there does not complete the PTT timeout.
        if (channelManager.getCurrentChannel().isBridge()) {
            stopPttTimeoutTimer();
        }
    }

    /**
     * The null checks allow the audio or PTT manager to be absent; the PTT-shown state is
     * published either way.
     */
    private void onPttTimeoutCompleted(IEmergencyView view) {
        Log.i(TAG, "onPttTimeoutCompleted");
        if (audioManager != null) {
            audioManager.setRecording(false);
            audioManager.restoreVolumeLevel();
        }
        if (pttManager != null) {
            pttManager.setPttBlocked(false);
            pttManager.requestPtt(false, -1);
        }
        isPttShown.onNext(true);
        isPttShownLast = true;
    }

    @Override
    public void unbindView(@NotNull Object view) {
        Log.i(TAG, "unbindView");
        super.unbindView(view);
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        // Clears countdown observers first, then unregisters notifications, before the base class
        // stops.
        compositeDisposable.clear();
        unsubscribeNotifications();
        super.stop();
    }

    private void unsubscribeNotifications() {
        ServiceManagers.unregisterObserver(mNotificationObserver);

        // A stored deferred emergency type is consumed here: it is cleared and the lone-worker
        // detector is started.
        if (deferredEmergencyPreferences.getDeferredEmergencyType() != null) {
            deferredEmergencyPreferences.clearDeferredEmergencyType();
            lwpFeature.use(LoneWorkerFeature::startDetector);
        }
    }

    public INotificationObserver mNotificationObserver = new INotificationObserver() {
        @Override
        public void onServerNotificationReceived(String intentName, HashMap<String, String> headers, User from) {
            Log.i(TAG, "onServerNotificationReceived");
            // The header-only form carries no payload, so it is forwarded with empty content. Only
            // the intent name is checked.
            onServerNotificationReceived(intentName, new byte[0], from);
        }

        @Override
        public void onServerNotificationReceived(String intentName, byte[] content, User from) {
            // Content and sender are ignored; any EMERGENCY_STOP from the server ends the
            // emergency.
            if ("com.norvivex.emergency.EMERGENCY_STOP".equals(intentName)) {
                Log.i(TAG, "=>onServerNotificationReceived lwpemergency");
                emFeature.use(feature -> feature.endEmergencyInner(false));
            }
        }
    };

    @Override
    public void onEmergencyLongTap() {
        Log.i(TAG, "onEmergencyLongTap");
        // With "naemstop" set, the long tap only broadcasts a stop request and leaves the local
        // emergency and timer running. The local end then comes from the EMERGENCY_STOP
        // notification handled above.
        if (userManager.getCurrentUser().getBooleanConfig("naemstop")) {
            notificationManager.sendNotificationAll("com.norvivex.emergency.EMERGENCY_STOP_REQUEST", new byte[]{0});

        } else {
            Log.i(TAG, "=>onEmergencyLongTap EmergencyRedFragment.finishEmergencyScreen");
            stopPttTimeoutTimer();
            // The explicit Consumer cast fixes the target type of the method reference passed to
            // use.
            emFeature.use((Consumer<EmergencyCallFeature>) EmergencyCallFeature::endEmergency);
        }
    }

    @Override
    public Observable<Boolean> isPttShown() {
        // Subscribers see only later emissions; isPttShownLast() gives the state at subscription
        // time.
        return isPttShown;
    }

    @Override
    public Boolean isPttShownLast() {
        return isPttShownLast;
    }

    @Override
    public long pttTimeout() {
        return pttShowTimeout;
    }

    private void stopPttTimeoutTimer() {
        Log.d(TAG, "stopPttTimeoutTimer");
        stopPttTimeoutTimer.onNext(PTT_TIMEOUT_STOP_TIMER_VALUE);
    }
}
