/*
 * Presenter that bridges a video session screen with SIP state, per-user media events and phone
 * call state. bindView subscribes the bound view to each event stream. The public on* methods push
 * events into BehaviorSubjects, which deliver the latest value to each new subscription, so an
 * event sent before binding still reaches the view once bindView runs. startCall and unbindView
 * work together to relaunch the screen. When a view is bound, startCall saves the session and
 * finishes the view, and the following unbindView launches the video again with the saved values.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.ptv_norvivex.TTPtvProvider
import com.norvivex.flex.features.ptv_norvivex.sip.TTPtvStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class TTPtvActivityPresenter(val interactor: TTPtvProvider) : Presenter() {

    companion object {
        private val TAG = TTPtvActivityPresenter::class.java.simpleName
        val VERBOSE = false
    }

    /**
     * Set to true only by startCall while a view is bound. unbindView reads it to decide on a
     * relaunch, and bindView and finish clear it, so a relaunch happens at most once per
     * startCall.
     */
    private var activityRestart = false
    private var activityView: TTPtvActivity? = null
    /**
     * Saved together with sessionName by startCall and passed to launchVideo when unbindView
     * relaunches.
     */
    private var currentUser = false
    val videoCallFeature: FeatureHelper<TTPtvFeature> = FeatureHelper(TTPtvFeature::class.java)
    private val sipManager: SipManager? by lazy { ServiceManagers.get(SipManager::class.java) }
    /**
     * Because this subject starts with a default value, every bindView subscription gets one
     * emission at once and connects to the session. The Boolean value itself is never inspected.
     */
    private var setupVideoCall: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * This subject has no default, so nothing reaches the view until the first onPttUpdate. After
     * that, each new bind replays the latest pair. The camera, mic and connected-user subjects
     * below follow the same rule.
     */
    private val setupPttUpdate: BehaviorSubject<Pair<User, Boolean>> = BehaviorSubject.create()
    private val setupCameraUpdate: BehaviorSubject<Pair<User, Boolean>> = BehaviorSubject.create()
    private val setupMicUpdate: BehaviorSubject<Pair<User, Boolean>> = BehaviorSubject.create()
    private val connectedUsersUpdate: BehaviorSubject<List<User>> = BehaviorSubject.create()
    private val telephonyManagerWrapper: TelephonyManagerWrapper? = ServiceManagers.get(TelephonyManagerWrapper::class.java)
    /**
     * Holds every subscription made in bindView except the call-state one. unbindView uses clear
     * rather than dispose, so the container stays usable for the next bindView.
     */
    private val compositeDisposable = CompositeDisposable()
    private var sessionName = ""


    fun bindView(view: TTPtvActivity) {
        if (VERBOSE) Log.d(TAG, "=>bindView")
        this.activityView = view
        activityRestart = false
        sipManager?.let {
            // Every state other than SessionStarted closes the screen.
            compositeDisposable.add(it.getCurrentStateObservable()
                .compose(bindToViewLifecycle(view))
                .filter { it !is TTPtvStateMachine.SessionStarted }
                .subscribe(
                    { state ->
                        if (VERBOSE) Log.d(TAG, "=>bindView sipManager.subscribe $state")
                        view.finish()
                        // Clears activityRestart, so if a SIP state change ends the screen before
                        // unbindView runs, a relaunch requested by startCall is cancelled.
                        finish()
                        if (VERBOSE) Log.d(TAG, "<=bindView sipManager.subscribe")
                    },
                    {
                        if (VERBOSE) Log.d(TAG, "=bindView sipManager.subscribe in")
                    }
                )
            )
        }

        compositeDisposable.add(setupVideoCall
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext {
                    // observeOn above moves this step to the main thread, so view methods are
                    // called on the UI thread even when an event is pushed from another thread.
                    // The PTT, camera and mic streams below do the same.
                    videoCallFeature.use {
                        connectToSession(view.intent.getStringExtra(TTPtvActivity.SESSION_NAME), view)
                    }
                }
                .subscribe(
                        {
                            if (VERBOSE) Log.d(TAG, "=bindView setupVideoCall.subscribe")
                        },
                                {
                                    it.printStackTrace()
                            if (VERBOSE) Log.d(TAG, "=bindView setupVideoCall.subscribe in")
                        }
                )
        )

        compositeDisposable.add(setupPttUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext { pair ->
                    videoCallFeature.use {
                        view.onPttUpdate(pair.first, pair.second)
                    }
                }
                .subscribe(
                        {
                            if (VERBOSE) Log.d(TAG, "=bindView setupPttUpdate.subscribe")
                        },
                                {
                                    it.printStackTrace()
                            if (VERBOSE) Log.d(TAG, "=bindView setupPttUpdate.subscribe in")
                        }
                )
        )

        compositeDisposable.add(setupCameraUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext { pair ->
                    videoCallFeature.use {
                        view.onRecvCamera(pair.first, pair.second)
                    }
                }
                .subscribe(
                        {
                            if (VERBOSE) Log.d(TAG, "=bindView setupCameraUpdate.subscribe")
                        },
                                {
                                    it.printStackTrace()
                            if (VERBOSE) Log.d(TAG, "=bindView setupCameraUpdate.subscribe in")
                        }
                )
        )

        compositeDisposable.add(setupMicUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .doOnNext { pair ->
                    videoCallFeature.use {
                        view.onRecvMic(pair.first, pair.second)
                    }
                }
                .subscribe(
                        {
                            if (VERBOSE) Log.d(TAG, "=bindView setupMicUpdate.subscribe")
                        },
                                {
                                    it.printStackTrace()
                            if (VERBOSE) Log.d(TAG, "=bindView setupMicUpdate.subscribe in")
                        }
                )
        )

        // Unlike the streams above, errors here go to CrashSilentHandler instead of
        // printStackTrace.
        compositeDisposable.add(connectedUsersUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .subscribe(
                        { users -> view.updateUsersInList(users) },
                        { error ->  CrashSilentHandler(error) }
                )
        )

        // subscribeOn moves the call-state check off the main thread. A true value tells the
        // interactor that a phone call is in progress.
        telephonyManagerWrapper?.let { telephonyManagerWrapper ->
            telephonyManagerWrapper.isCallActive()
                    .compose(bindToViewLifecycle(view))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            { isCallActive ->
                                Log.d(TAG, "bindView isCallActive=$isCallActive")
                                if (isCallActive) {
                                    interactor.onGsmCall()
                                }
                            },
                            { error -> CrashSilentHandler(error) }
                    )
        }

        if (VERBOSE) Log.d(TAG, "<=bindView")
    }


    /**
     * Runs in this order: the base class unbinds, the subscriptions are cleared, the view
     * reference is dropped, and only then does the optional relaunch start. Example:
     * startCall("s", true) while bound finishes the view, and this method then calls
     * launchVideo("s", true).
     */
    override fun unbindView(view: Any) {
        if (VERBOSE) Log.d(TAG, "=>unbindView")
        super.unbindView(view)
        compositeDisposable.clear()
        activityView = null
        if (activityRestart) {
            activityRestart = false
            videoCallFeature.use {
                it.launchVideo(sessionName, currentUser)
            }
        }
        if (VERBOSE) Log.d(TAG, "<=unbindView")
    }

    /**
     * With no bound view, the video launches at once. With a bound view, the launch is deferred
     * until that view unbinds, so the old screen closes before the new one starts.
     */
    fun startCall(sessionName: String, currentUser: Boolean) {
        if (VERBOSE) Log.d(TAG, "=>startCall isCurrentUser=$currentUser")
        if (activityView != null) {
            this.sessionName = sessionName
            this.currentUser = currentUser
            activityRestart = true
            activityView?.finish()
        } else {
            videoCallFeature.use {
                it.launchVideo(sessionName, currentUser)
            }
        }
        if (VERBOSE) Log.d(TAG, "<=startCall isCurrentUser=$currentUser")
    }

    /**
     * May be called from any thread, because delivery to the view is moved to the main thread in
     * bindView.
     */
    fun onPttUpdate(user: User, enabled: Boolean){
        setupPttUpdate.onNext(Pair(user, enabled))
    }

    fun onRecvCamera(user: User, enabled: Boolean){
        setupCameraUpdate.onNext(Pair(user, enabled))
    }

    fun onRecvMic(user: User, enabled: Boolean){
        setupMicUpdate.onNext(Pair(user, enabled))
    }

    fun onConnectedUsersUpdate(users: List<User>) {
        connectedUsersUpdate.onNext(users)
    }

    /**
     * Touches only the relaunch flag. It neither finishes the view nor clears the subscriptions.
     */
    fun finish() {
        activityRestart = false
        if (VERBOSE) Log.d(TAG, "<=finish")
    }

    /**
     * Called once per bindView, triggered by the default emission of setupVideoCall. The session
     * name comes from the activity intent's SESSION_NAME extra.
     */
    private fun connectToSession(sessionName: String, view: TTPtvActivity) {
        if (VERBOSE) Log.d(TAG, "=>connectToSession sessionName=$sessionName")
        view.configureSession(sessionName)
        if (VERBOSE) Log.d(TAG, "<=connectToSession sessionName=$sessionName")
    }

}
