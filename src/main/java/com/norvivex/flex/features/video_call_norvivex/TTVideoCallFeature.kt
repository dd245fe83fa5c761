/*
 * Connects video calling to the app's feature framework. enable() stores the context and turns off
 * the audio manager's video flag. It then registers for connection changes and subscribes to the
 * SIP manager's call-state stream, which starts and stops the ringtone and the outgoing-call
 * sound. Connection changes and action clicks go to the provider, and the provider's state machine
 * also serves as this feature's protocol handler. disable() undoes this in order: it disposes the
 * subscription, unregisters, cancels any call and then stops the provider. Outgoing calls and the
 * video screen first check the force_tcp server setting.
 */
package com.norvivex.flex.features.video_call_norvivex

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.video_call_norvivex.sip.TTVideoCallStateMachine
import com.norvivex.flex.features.video_call_norvivex.norvivex_video.TTVideoActivity
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.sip.SipManagerImpl
import com.norvivex.flex.service.model.User

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

@RequiresApi(16)
class TTVideoCallFeature : IFeature, IConnectionObserver {
    /**
     * Set only in enable(), so getActions, launchVideo, isFeatureSupported and the toasts throw
     * UninitializedPropertyAccessException if they run before enable().
     */
    lateinit var context: Context

    private var eventsFilter: Collection<Event>? = null

    val videoCallProvider: ITTVideoCallProvider = TTVideoCallProvider()

    /**
     * Stays empty until isFeatureSupported finds force_tcp on, and showToastMsg shows nothing
     * while it is empty.
     */
    private var toastMsg = ""

    /**
     * Each manager is looked up on first use, and every use goes through ?., so a null lookup
     * result skips that work.
     */
    private val sipManager by lazy { ServiceManagers.get(SipManager::class.java) }
    private val audioManager by lazy { ServiceManagers.get(NorvivexAudioManager::class.java) }

    /**
     * Holds the call-state subscription so disable() can drop it. clear() disposes the
     * subscription but keeps the container usable, so a later enable() can add to it again.
     */
    private val compositeDisposable = CompositeDisposable()


    override fun enable(ctx: Context) {
        if (VERBOSE) Log.i(TAG, "=>enable ctx=$ctx")
        context = ctx

        audioManager?.isVideoFeatureOn = false
        ServiceManagers.registerObserver(this)

        // Without a SipManager there is no state subscription, so no ringtones or call sounds
        // play.
        sipManager?.let { sipManager ->
            compositeDisposable.add(sipManager.getCurrentStateObservable()
                .subscribeOn(Schedulers.io())
                .doOnDispose {
                    // This also runs when disable() clears the subscription during a call, so the
                    // outgoing sound and the ringtone are both silenced.
                    audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL)
                    audioManager?.playDefaultRingtone(false)
                }
                .subscribe {
                    // Incoming ringing starts the default ringtone. Outgoing ringing plays the
                    // outgoing-call sound with both flags true. Started and finished stop both
                    // sounds. SessionOutgoingCall and any other state change nothing.
                    when (it) {
                        is TTVideoCallStateMachine.SessionStarted -> {
                            audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL)
                            audioManager?.playDefaultRingtone(false)
                        }

                        is TTVideoCallStateMachine.SessionIncomingRinging -> {
                            audioManager?.playDefaultRingtone(true)
                        }

                        is TTVideoCallStateMachine.SessionOutgoingCall -> {
                        }

                        is TTVideoCallStateMachine.SessionOutgoingRinging -> {
                            audioManager?.playEventSound(
                                NorvivexAudioManager.OUTGOING_CALL,
                                true,
                                true
                            )
                        }

                        is SipManagerImpl.SessionFinished -> {
                            audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL)
                            audioManager?.playDefaultRingtone(false)
                        }
                    }
                })

        }
    }

    override fun disable() {
        if (VERBOSE) Log.i(TAG, "=>disable")

        // Clearing comes first, so the doOnDispose cleanup silences the sounds before the call is
        // cancelled.
        compositeDisposable.clear()

        ServiceManagers.unregisterObserver(this)
        // Any pending or active call is cancelled before the provider is stopped.
        videoCallProvider.cancelClick()
        videoCallProvider.stop()

        if (VERBOSE) Log.i(TAG, "<=disable")
    }

    override fun onConnectionStateChanged(state: IConnectionState?) {
        // Passes on only the inner state; a null state object becomes a null state.
        videoCallProvider.setConnectionState(state?.state)
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return videoCallProvider.stateMachine
    }

    override fun getEventsFilter(): Collection<Event>? {
        return eventsFilter
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun getActions(item: Any?): List<IAction>? {
        // Returns one action only for a User with both isVideoCall and isOnline set. A null item,
        // a non-User item, or an offline or non-video user gives null, not an empty list.
        return item?.let { it as? User }
            ?.let { friend -> friend.takeIf { it.isVideoCall && it.isOnline } }
            ?.let { targetUser ->
                listOf(
                    ActionBuilder(context, TTVideoCallFeature::class.java)
                        .setTitle(R.string.action_user_video_call_title)
                        .setIcon(R.drawable.ic_video_call_user)
                        .setOrder(mOrder)
                        .setClosable(true)
                        .setContextRunnable(object : ContextRunnable {
                            // The context passed in is ignored and the stored feature context is
                            // used. Support is checked at click time, so a changed force_tcp value
                            // takes effect.
                            override fun run(unusedContext: Context) {
                                if (!isFeatureSupported) {
                                    showToastMsg()
                                } else {
                                    videoCallProvider.onOutgoingClick(targetUser)
                                }
                            }
                        })
                        .build()
                )
            }
    }

    /**
     * If video is unsupported, it shows a toast and cancels the call instead of opening the
     * screen. Otherwise it opens TTVideoActivity with the session name in the SESSION_NAME extra.
     */
    fun launchVideo(sessionName: String) {
        if (VERBOSE) Log.i(TAG, "=>launchVideo sessionName=$sessionName")

        if (!isFeatureSupported) {
            showToastMsg()
            videoCallProvider.cancelClick()
            return
        }

        context.startActivity(
            Intent(context, TTVideoActivity::class.java)
                .putExtra("SESSION_NAME", sessionName)
                .addFlags(FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * This getter has a side effect: when it returns false it also sets toastMsg. A force_tcp
     * value of "1" makes video unsupported. Values such as "0" or "abc", or a missing config or
     * manager, leave video supported.
     */
    private val isFeatureSupported: Boolean
        get() {
            val forceTcp = ServiceManagers.get(ServerConfigManager::class.java)
                ?.getConfig("force_tcp")
                ?.let {
                    try {
                        when {
                            Integer.parseInt(it) == 1 -> true
                            else -> false
                        }
                    } catch (e: NumberFormatException) {
                        false
                    }
                } ?: false

            return when {
                forceTcp -> {
                    toastMsg = context.resources.getText(R.string.video_call_not_supported).toString()
                    return false
                }

                else -> true
            }
        }

    private fun showToastMsg() {
        if (toastMsg.isEmpty()) return
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Chooses the message by code: 3 gives the decline text, 2 gives the timeout text, and 1 adds
     * the busy text after msgIn (for example, "X" becomes "X " plus the busy text). Any other code
     * shows msgIn as is.
     */
    fun showToast(msgIn: String, code: Int) {
        val message = when (code) {
            3 ->
                context.resources.getString(R.string.individual_call_target_decline)
            1 ->
                "$msgIn ${context.resources.getString(R.string.individual_call_target_busy)}"
            2 ->
                context.resources.getString(R.string.individual_call_request_timeout)
            else ->
                msgIn
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only a User context gets a status, which is a small camera icon. The unchecked cast to
     * IStatus<T> holds because T is User in that branch. A null or other context gives null.
     */
    override fun <T> getStatuses(context: T?): List<IStatus<T>>? {
        return context?.let {
            when (context) {
                is User -> {
                    listOf(object : IStatus<User> {
                        override fun getView(context: Context): View {
                            return ImageView(context).apply {
                                setImageResource(R.drawable.ic_mini_video_camera)
                            }
                        }

                        override fun modifyView(context: User, view: View) {
                            // Uses the same condition as getActions, so the icon appears exactly
                            // when the video-call action is offered.
                            if (context.isVideoCall && context.isOnline) {
                                view.visibility = View.VISIBLE
                            } else {
                                view.visibility = View.GONE
                            }
                        }

                        override fun getOrder(): Int = mOrder
                    } as IStatus<T>)
                }
                else -> null
            }
        }
    }

    companion object {
        const val TAG = "TTVideoCallFeature"
        /**
         * While false, none of the log calls in this class run.
         */
        val VERBOSE = false

        /**
         * The same order value is used for both the action and the status icon.
         */
        const val mOrder = 1009
    }

    /**
     * This feature adds nothing to the drawer.
     */
    override fun getDrawerAction(): IAction? = null
}
