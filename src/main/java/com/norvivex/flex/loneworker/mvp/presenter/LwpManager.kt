/*
 * Runs a lone-worker session: it activates on the server, feeds user properties to the sensor
 * detectors, and turns detected events into emergencies for the emergency listener. Non-battery
 * events are throttled, then wait on a blocking user-properties fetch and a ReactionManager
 * countdown, and only a TIMEOUT_CODE reaction is forwarded. Battery events are forwarded at once.
 * One sensor manager is shared by every stream: it is paused and resumed under integer keys for
 * calls, event handling and a running emergency, and is stopped or restarted around the cancel
 * dialog. Server calls and lifecycle binding are delegated to the connection gateway and
 * LifeCycle.
 */
package com.norvivex.flex.loneworker.mvp.presenter

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import com.norvivex.connectiongateway.IConnectionGateway
import com.norvivex.connectiongateway.retrofit.IConnectionRepository
import com.norvivex.connectiongateway.retrofit.IEmergencyRequests
import com.norvivex.connectiongateway.retrofit.ILwpRequests
import com.norvivex.connectiongateway.retrofit.Pong
import com.norvivex.connectiongateway.retrofit.YellowAlarmRequests
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.sse.IEventRepository
import com.norvivex.flex.loneworker.mvp.callback.IEmergencyListener
import com.norvivex.flex.loneworker.mvp.model.detectors.DetectorFactory
import com.norvivex.flex.loneworker.mvp.model.managers.SensorManager
import com.norvivex.flex.loneworker.mvp.model.managers.base.CancelEmergencyDialogReaction
import com.norvivex.flex.loneworker.mvp.model.managers.base.CancelLwpEmergencyTimer
import com.norvivex.flex.loneworker.mvp.model.managers.base.ReactionManager
import com.norvivex.flex.loneworker.mvp.model.managers.beans.ReactionPair
import com.norvivex.flex.loneworker.mvp.model.preferences.DeferredEmergencyPreferencesImpl
import com.norvivex.flex.service.managers.connection.rest.LwpServerConnector
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.ILifeCycle
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxTracer
import com.norvivex.flex.utils.errors.throwables.ServerNameSyntaxException

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * Construction has side effects. The phoneStateListener field initializer registers the call-state
 * listener, and init then subscribes to user properties, emergency and dialog state, schedules
 * activation one second later and hooks up the emergency pipeline.
 */
class LwpManager @Throws(ServerNameSyntaxException::class, IllegalArgumentException::class) constructor(
    private val statusInner: BehaviorSubject<Int>,
    context: Context,
    private val reactionManager: ReactionManager,
    private val cancelEmergencyDialogReaction: CancelEmergencyDialogReaction,
    private val cancelLwpEmergencyTimer: CancelLwpEmergencyTimer,
    val emergencyManager: IEmergencyListener,
    private val emergencyRun: Observable<Boolean>,
    private val deactivateFunc:()->Unit,
    val connectionGateway: IConnectionGateway,
    private val lifecycle: LifeCycle = LifeCycle()
) : ILwpManager, IConnectionRepository by connectionGateway.connectionRepository,
    ILwpRequests by connectionGateway.lwpRequests,
    YellowAlarmRequests by connectionGateway.yellowAlarmRequests,
    IEmergencyRequests by connectionGateway.emergencyRequests,
    IEventRepository by connectionGateway.eventsRepository,
    ILifeCycle by lifecycle, Pong by connectionGateway.pong {

    private val TAG = LwpManager::class.java.simpleName
    /**
     * Window for throttleFirst in milliseconds. With events at 0, 200 and 600 ms, only the ones at
     * 0 and 600 pass, because the first window covers 0 to 500.
     */
    private val EVENT_DELAY = 500
    private val sensorEventManager = SensorManager(DetectorFactory(context))

    override val lwpTestFabric = LwpTestFabric()
    /**
     * The subscription starts when this field is initialized, so the listener is live before init
     * runs and stays live until stop() disposes it.
     */
    private val phoneStateListener = phoneStateListener(context)
    override val yellowAlarmPresenter: YellowAlarmPresenter = YellowAlarmPresenter(this)
    private var phoneState: PhoneState? = null

    private var emergencyListenerDispose: Disposable? = null

    /**
     * Pause key passed to the sensor manager while emergencyRun reports true. Key 0 is used during
     * phone calls and key 1 while a single event is being handled.
     */
    private val emStopIndex = 2
    private val preferences = DeferredEmergencyPreferencesImpl(context)
    private val compositeDisposable = CompositeDisposable()

    init {
        Log.i(TAG, "LwpManager init()")
        start()
        setEmergencyListener(emergencyManager)
    }

    /**
     * Called for each emergencyRun value. It only pauses or resumes under emStopIndex and never
     * stops the detectors.
     */
    private fun pauseSensorsWhileEmergency(isEmergencyRun: Boolean) {
        Log.i(TAG,"LwpManager@${hashCode()} pauseSensorsWhileEmergency($isEmergencyRun)")
        if (isEmergencyRun) {
            sensorEventManager.pause(emStopIndex)
        } else {
            sensorEventManager.resume(emStopIndex)
        }
    }

    /**
     * Driven by the cancel dialog. When the dialog shows, the sensors are stopped completely. When
     * it closes, they restart only if the status is ACTIVE or LOST_NETWORK, and in any other
     * status they stay stopped.
     */
    private fun stopSensorsWhileEmergency(isEmergencyRun: Boolean) {
        Log.i(TAG,"LwpManager@${hashCode()} stopSensorsWhileEmergency($isEmergencyRun) status=${statusInner.value}")
        if (isEmergencyRun) {
            sensorEventManager.stop()
        } else if (statusInner.value == LwpServerConnector.ACTIVE  || statusInner.value == LwpServerConnector.LOST_NETWORK){
            sensorEventManager.start()
        }
    }


    /**
     * The earlier emergency subscription is disposed first so that one event is not handled by two
     * pipelines.
     */
    private fun setEmergencyListener(emergencyListener: IEmergencyListener) {
        removeEmergencyListener()
        emergencyListenerDispose = sensorEventManager.eventObservable
            .filter {
                it != EmergencyEventType.BATTERY_ALARM && it != EmergencyEventType.BATTERY_WARNING
            }
            .compose(RxTracer.log(TAG, "fall"))
            .throttleFirst(EVENT_DELAY.toLong(), TimeUnit.MILLISECONDS)
            .doOnNext {
                // Key 1 stays paused while this event is handled. It is resumed on each reaction
                // emitted, on a reaction error, or when the properties fetch yields nothing.
                sensorEventManager.pause(1)
            }
            .flatMap { processEmergency(it) }
            .doOnNext {
                sensorEventManager.resume(1)
            }
            .filter { it.reaction == ReactionManager.TIMEOUT_CODE }
            .subscribe {
                emergencyListener.sendEmergency(it.event)
            }
        // This is added after start() has run in init, because start() clears compositeDisposable
        // first. Any later start() call also drops this battery subscription.
        compositeDisposable.add(
            sensorEventManager.eventObservable
                .filter {
                    it == EmergencyEventType.BATTERY_ALARM ||
                            it == EmergencyEventType.BATTERY_WARNING
                }
                .compose(bindToLifecycle())
                .subscribe { emergencyListener.sendEmergency(it) }
        )
    }

    /**
     * Blocks the calling thread until user properties arrive, for at most 5 seconds; if they do
     * not arrive, the event is dropped and pause key 1 is released. A null warningTimer falls back to 30.
     */
    private fun processEmergency(eventType: EmergencyEventType): Observable<ReactionPair> =
        runCatching {
            // runCatching turns any failure from getUserProperties, not only the timeout, into
            // null, which selects the empty fallback below.
            getUserProperties()
                .timeout(5, TimeUnit.SECONDS)
                .blockingFirst()
        }.getOrNull()
            ?.let { processEmergency(eventType, it.warningTimer ?: 30L) }
            ?: Observable.empty<ReactionPair>().doOnComplete { sensorEventManager.resume(1) }


    /**
     * The countdown length is passed straight to reactionManager.reaction. Reactions are moved to
     * the main thread before pairing, so the resume(1) and sendEmergency steps downstream run
     * there.
     */
    fun processEmergency(eventType: EmergencyEventType, time: Long): Observable<ReactionPair> =
        reactionManager.reaction(time)
            .doOnError { it.printStackTrace(); sensorEventManager.resume(1) }
            // on error, continue with a source that never emits
            .onErrorResumeNext(ObservableSource<Int> { })
            .observeOn(AndroidSchedulers.mainThread())
            .map { ReactionPair(it, eventType) }


    fun start() {
        // Clearing first keeps repeated start() calls from doubling subscriptions, but it also
        // drops everything else held in the composite.
        compositeDisposable.clear()
        // Detectors are initialized only while preferences hold no deferred emergency type.
        // Property updates that arrive while one is stored are ignored.
        compositeDisposable.add(
            getUserProperties()
            .compose(bindToLifecycle<LwpUserProperties>())
            .compose(RxTracer.log(TAG, "userProperties"))
            .filter { preferences.deferredEmergencyType == null }
            .subscribe { sensorEventManager.init(it) }
        )

        // Each emergencyRun value pauses or resumes the sensors, and disposing this stream stops
        // them.
        compositeDisposable.add(
        emergencyRun
            .compose(bindToLifecycle())
            .doOnNext { pauseSensorsWhileEmergency(it) }
            .doOnDispose { sensorEventManager.stop() }
            .subscribe())

        // The dialog state drives a full stop or restart through stopSensorsWhileEmergency, and
        // disposing this stream also stops the sensors.
        compositeDisposable.add(
        cancelEmergencyDialogReaction.dialogShowed()
            .compose(bindToLifecycle())
            .doOnNext { stopSensorsWhileEmergency(it) }
            .doOnDispose { sensorEventManager.stop() }
            .subscribe())
        Log.i("lonewworkerfeature", "LwpManager@${hashCode()} activate()")
        // Activation is sent once, one second after start, on the io scheduler.
        compositeDisposable.add(
            Observable.just(0)
                .delay(1, TimeUnit.SECONDS)
                .switchMap { activate() }
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    Log.i("lonewworkerfeature", "LwpManager activate -> success: ${response.success}, msg: ${response.message}")
                    if (response.success) {
                        Log.i(TAG, "LwpManager lwpActivator.isActive lwpState -> 1")
                    } else {
                        // A failed reply and an error are handled the same way. INACTIVE in
                        // statusInner also keeps startSensorDetector and the dialog-close restart
                        // from starting the sensors.
                        deactivateFunc()
                        statusInner.onNext(LwpServerConnector.INACTIVE)
                        Log.i(TAG, "=onChangeConnectionStatus LwpManager INACTIVE")
                    }
                }, { e ->
                    e.printStackTrace()
                    deactivateFunc()
                    statusInner.onNext(LwpServerConnector.INACTIVE)
                    Log.i(TAG, "activate exception -> ${e.message}")
                })
        )

    }

    override fun stop() {
        Log.i(TAG, "LwpManager@${hashCode()} stop()")
        // Cleared first: clearing after adding the deactivate request would cancel it.
        compositeDisposable.clear()
        compositeDisposable.add(
            deactivate()
                .subscribeOn(Schedulers.io())
                .subscribe()
        )

        // Disposing this runs unregisterPhoneStateListener through its doOnDispose.
        if(!phoneStateListener.isDisposed) phoneStateListener.dispose()
        cancelLwpEmergencyTimer.cancelLwpTimer()
        yellowAlarmPresenter.stop()
        sensorEventManager.stop()
    }

    private fun removeEmergencyListener(){
        // The field is set to null only when it held a live subscription, so an already disposed
        // reference stays in place.
        emergencyListenerDispose?.let {
            if (!it.isDisposed){
                it.dispose()
                emergencyListenerDispose = null
            }
        }
    }

    /**
     * startWith(1) on never() emits exactly once and never completes. Registration therefore
     * happens once on the main thread, and unregistration waits for dispose. An error is passed to
     * CrashSilentHandler and replaced with item 1, so the subscription does not fail.
     */
    private fun phoneStateListener(context: Context): Disposable = Observable.never<Any>()
        .startWith(1)
        .subscribeOn(AndroidSchedulers.mainThread())
        .doOnNext { registerPhoneStateListener(context) }
        .doOnDispose { unregisterPhoneStateListener(context) }
        .doOnError { CrashSilentHandler(it) }
        .onErrorReturnItem(1)
        .subscribe()

    private fun unregisterPhoneStateListener(context: Context) {
        Log.i(TAG, "registerPhoneStateListener: unregister phoneState=$phoneState")
        // Nothing is unregistered if registration never created a PhoneState.
        phoneState?.let { phoneState ->
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(phoneState, PhoneStateListener.LISTEN_NONE)
        }
    }

    private fun registerPhoneStateListener(context: Context) {
        Log.i(TAG, "registerPhoneStateListener: register")
        // Each call replaces the field. The isCallActive stream is bound to the lifecycle rather
        // than compositeDisposable, so stop()'s clear does not end it.
        phoneState = PhoneState()
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(phoneState, PhoneStateListener.LISTEN_CALL_STATE)
        phoneState!!.isCallActive
            .compose(bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { isCallActive ->
                if (isCallActive) {
                    // Key 0 holds the sensors paused for as long as a call is active.
                    sensorEventManager.pause(0)
                } else {
                    sensorEventManager.resume(0)
                }
            }
            .subscribe()
    }


    fun stopSensorDetector() {
        Log.i(TAG, "LwpManager@${hashCode()} stopSensorDetector()")
        // The field keeps the disposed reference until startSensorDetector or setEmergencyListener
        // replaces it.
        emergencyListenerDispose?.dispose()
        sensorEventManager.stop()
    }

    fun startSensorDetector() {
        Log.i(TAG, "LwpManager@${hashCode()} startSensorDetector()")
        // In any status other than ACTIVE or LOST_NETWORK, this call does nothing: no pipeline is
        // built and the sensors are not started.
        if (statusInner.value == LwpServerConnector.ACTIVE  || statusInner.value == LwpServerConnector.LOST_NETWORK){
            emergencyListenerDispose?.dispose()
            emergencyListenerDispose = sensorEventManager.eventObservable
                .filter {
                    it != EmergencyEventType.BATTERY_ALARM && it != EmergencyEventType.BATTERY_WARNING
                }
                .compose(RxTracer.log(TAG, "fall"))
                .throttleFirst(EVENT_DELAY.toLong(), TimeUnit.MILLISECONDS)
                .doOnNext {
                    sensorEventManager.pause(1)
                }
                .flatMap { processEmergency(it) }
                .doOnNext {
                    sensorEventManager.resume(1)
                }
                .filter { it.reaction == ReactionManager.TIMEOUT_CODE }
                .subscribe {
                    // This sends through the constructor's emergencyManager. setEmergencyListener
                    // sends through its parameter, and init passes it that same object.
                    emergencyManager.sendEmergency(it.event)
                }
            // The sensors start only after the pipeline is subscribed, so the first event has a
            // subscriber.
            sensorEventManager.start()
        }
    }
}
