/*
 * Drives a video call screen by wiring a bound activity to several reactive streams. bindView
 * subscribes to SIP call state, a session-setup subject, camera and mic update subjects, and a GSM
 * call check, each tied to the view's lifecycle. onRecvCamera and onRecvMic push user/state pairs
 * that reach the view on the main thread. startCall launches video at once when no view is bound.
 * Otherwise it finishes the current activity and leaves the launch to unbindView through
 * activityRestart and sessionName.
 */
package com.norvivex.flex.features.video_call_norvivex.norvivex_video

import android.util.Log
import androidx.annotation.RequiresApi
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallProvider
import com.norvivex.flex.features.video_call_norvivex.sip.TTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

@RequiresApi(16)
class TTVideoActivityPresenter(val interactor: TTVideoCallProvider): Presenter() {
    companion object {
        const val TAG = "TTVideoActivityP"
        val VERBOSE = false
    }

    private var activityView: TTVideoActivity? = null

    /**
     * Set by startCall while a view is bound, so that unbindView relaunches video with sessionName
     * once the old activity is gone. bindView, finish and unbindView clear it.
     */
    private var activityRestart = false
    val videoCallFeature = FeatureHelper(TTVideoCallFeature::class.java)
    private val sipManager by lazy { ServiceManagers[SipManager::class.java] }

    /**
     * Starts as false, so the subscription in bindView gets a value at once and calls
     * connectToSession on each bind. The emitted value itself is not read.
     */
    private var setupVideoCall = BehaviorSubject.createDefault(false)
    /**
     * A BehaviorSubject holds the latest pair, so a view bound after an update still receives the
     * most recent camera state.
     */
    private val setupCameraUpdate = BehaviorSubject.create<Pair<User, Boolean>>()
    /**
     * Holds the latest mic state per update, replayed to a newly bound view the same way as camera
     * updates.
     */
    private val setupMicUpdate = BehaviorSubject.create<Pair<User, Boolean>>()
    private val telephonyManagerWrapper = ServiceManagers[TelephonyManagerWrapper::class.java]
    private val compositeDisposable = CompositeDisposable()
    private var sessionName =""

    fun bindView(view: TTVideoActivity) {
        if (VERBOSE) Log.d(TAG, "=>bindView")
        activityView = view
        activityRestart = false
        // When no SipManager is registered, call state is not watched and the screen is never
        // closed from here.
        sipManager?.let {
            compositeDisposable.add(it.getCurrentStateObservable()
                .compose(bindToViewLifecycle(view))
                .filter {
                    // SessionStarted is the only state that keeps the screen open. Any other state
                    // finishes the activity and calls this presenter's finish, which clears
                    // activityRestart so no relaunch follows.
                    return@filter when(it) {
                        is TTVideoCallStateMachine.SessionStarted -> false
                        else -> true
                    }
                }
                .subscribe({
                    if(VERBOSE) Log.d(TAG, "=>bindView sipManager.subscribe $it")
                    view.finish()
                    this@TTVideoActivityPresenter.finish()
                    if(VERBOSE) Log.d(TAG, "<=bindView sipManager.subscribe")
                },{
                    if(VERBOSE) Log.d(TAG, "=bindView sipManager.subscribe in")
                }))

        }


        compositeDisposable.add(setupVideoCall
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext { isP2P ->
                    videoCallFeature.use {
                        // The session name comes from the activity intent's "SESSION_NAME" extra.
                        connectToSession(
                                view.intent.getStringExtra("SESSION_NAME"),
                                view
                        )
                    }
                }
                .subscribe({
                    if (VERBOSE) Log.d(TAG, "=bindView setupVideoCall.subscribe")
                }, {
                    it.printStackTrace()
                    if (VERBOSE) Log.d(TAG, "=bindView setupVideoCall.subscribe in")
                })
        )

        compositeDisposable.add(setupCameraUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext { (user, isOn) ->
                    videoCallFeature.use {
                        view.onRecvCamera(user, isOn)
                    }
                }
                .subscribe({
                    if(VERBOSE) Log.d(TAG, "=bindView setupCameraUpdate.subscribe")
                }, {
                    it.printStackTrace()
                    if(VERBOSE) Log.d(TAG, "=bindView setupCameraUpdate.subscribe in")
                })
        )

        compositeDisposable.add(setupMicUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext { (user, isOn) ->
                    videoCallFeature.use {
                        view.onRecvMic(user, isOn)
                    }
                }
                .subscribe({
                    if(VERBOSE) Log.d(TAG, "=bindView setupMicUpdate.subscribe")
                }, {
                    it.printStackTrace()
                    if(VERBOSE) Log.d(TAG, "=bindView setupMicUpdate.subscribe in")
                })
        )

        // Subscribed on the io scheduler and not added to compositeDisposable, so only the
        // lifecycle binding ends it. An active GSM call is passed to the provider through
        // onGsmCall.
        telephonyManagerWrapper?.isCallActive()
            ?.compose(bindToViewLifecycle(view))
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({ isCallActive ->
                if (isCallActive) {
                    videoCallFeature.use {
                        it.videoCallProvider.onGsmCall()
                    }
                }
            }, { CrashSilentHandler(it) })

        if(VERBOSE) Log.d(TAG, "<=bindView")
    }

    override fun unbindView(view: Any) {
        if(VERBOSE) Log.d(TAG, "=>unbindView")
        super.unbindView(view)
        // clear disposes the current subscriptions but leaves the composite usable for the next
        // bindView.
        compositeDisposable.clear()
        activityView = null
        // The relaunch waits until the old view is unbound. For example, startCall("room2") on a
        // bound view sets the flag and finishes the view, and this branch then launches "room2".
        if(activityRestart) {
            activityRestart = false
            videoCallFeature.use {
                it.launchVideo(sessionName)
            }
        }
        if(VERBOSE) Log.d(TAG, "<=unbindView")
    }

    fun startCall(sessionName: String) {
        if(VERBOSE) Log.d(TAG, "=>startCall")
        // With a bound view, only the name and flag are stored here; the launch happens in
        // unbindView.
        activityView?.let {
            this.sessionName = sessionName
            activityRestart = true
            it.finish()
        } ?: run {
            videoCallFeature.use {
                it.launchVideo(sessionName)
            }
        }
        if(VERBOSE) Log.d(TAG, "<=startCall")
    }

    fun onRecvCamera(user: User, isOn: Boolean) {
        setupCameraUpdate.onNext(Pair(user, isOn))
    }

    fun onRecvMic(user: User, isOn: Boolean) {
        setupMicUpdate.onNext(Pair(user, isOn))
    }

    /**
     * Only resets the restart flag, so a finish driven by SIP state does not reopen the call in
     * unbindView.
     */
    fun finish() {
        activityRestart = false
        if(VERBOSE) Log.d(TAG, "<=finish")
    }

    fun connectToSession(sessionName: String, view: TTVideoActivity) {
        if(VERBOSE) Log.d(TAG, "=>connectToSession sessionName=$sessionName")
        // Session setup itself is delegated to the activity.
        view.configureSession(sessionName)
        if(VERBOSE) Log.d(TAG, "<=connectToSession sessionName=$sessionName")
    }
}
