/*
 * Plugs push-to-video calls into the app's feature framework. It offers call actions and a status
 * icon for users and user lists, starts the call activity, and plays or stops the outgoing ringing
 * sound as the SIP state changes. enable must run first: it stores the Context used by actions,
 * toasts and launchVideo, and it subscribes to the SIP state stream. disable clears that
 * subscription, unregisters the connection observer, and cancels and stops the provider. A gate
 * that reads the force_tcp server setting can block calls; when it does, it leaves a message for
 * showToastMsg.
 */
package com.norvivex.flex.features.ptv_norvivex

import android.content.Context
import android.content.Intent
import android.os.Build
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
import com.norvivex.flex.features.IUsersSource
import com.norvivex.flex.features.UserListCheckMode
import com.norvivex.flex.features.ptv_norvivex.sip.TTPtvStateMachine
import com.norvivex.flex.features.ptv_norvivex.view.TTPtvActivity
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

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class TTPtvFeature : IFeature, IConnectionObserver {

    companion object {
        /**
         * Constant false, so the Log.i calls guarded by it never run.
         */
        val VERBOSE = false
        const val TAG = "TTPtvFeature"
        /**
         * The same sort order is used for both actions and the status icon.
         */
        const val mOrder = 1035
    }

    /**
     * Set only in enable. The actions, the toasts and launchVideo read it, so they need enable to
     * have run first.
     */
    private lateinit var context: Context
    val videoCallProvider: ITTPtvProvider = TTPtvProvider()
    /**
     * Stays empty until isFeatureSupported or the group action sets it. showToastMsg shows nothing
     * while it is empty, and a message that was set stays for later toasts.
     */
    private var toastMsg: String = ""

    override fun getEventsFilter(): Collection<Event>? {
        return null
    }

    override fun enable(ctx: Context) {
        if (VERBOSE) Log.i(TAG, "=>enable ctx=" + ctx)
        context = ctx

        // ?. skips this step when no audio manager is registered.
        audioManager?.isVideoFeatureOn = false

        // Connection changes then arrive in onConnectionStateChanged.
        ServiceManagers.registerObserver(this)

        // Without a SipManager no subscription is made, so this class neither plays nor stops the
        // ringing sound.
        sipManager?.let {
            compositeDisposable.add(
                it.getCurrentStateObservable()
                    .subscribeOn(Schedulers.io())
                    .doOnDispose {
                        // 14 is the outgoing ringing sound
                        audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL)
                    }
                    .subscribe {
                        // Ringing starts only on SessionOutgoingRinging and stops when a session
                        // starts or finishes. Incoming ringing and outgoing call states leave the
                        // sound as it is, and other state types match no branch.
                        when (it) {
                            is SipManagerImpl.SessionFinished -> {
                                audioManager?.stopEventSound(
                                    NorvivexAudioManager.OUTGOING_CALL
                                )
                            }
                            is TTPtvStateMachine.SessionStarted -> {
                                audioManager?.stopEventSound(
                                    NorvivexAudioManager.OUTGOING_CALL
                                )
                            }
                            is TTPtvStateMachine.SessionIncomingRinging, is TTPtvStateMachine.SessionOutgoingCall -> {
                            }
                            is TTPtvStateMachine.SessionOutgoingRinging -> {
                                audioManager?.playEventSound(
                                    NorvivexAudioManager.OUTGOING_CALL,
                                    true, true
                                )
                            }
                        }
                    })
        }
    }

    /**
     * Both lookups happen on first use and are cached, including a null result.
     */
    private val sipManager by lazy { ServiceManagers.get(SipManager::class.java) }

    private val audioManager by lazy { ServiceManagers.get(NorvivexAudioManager::class.java) }

    private val compositeDisposable = CompositeDisposable()

    override fun disable() {
        if (VERBOSE) Log.i(TAG, "=>disable")

        // Disposing the SIP subscription triggers doOnDispose, which stops the outgoing sound.
        // clear leaves the container usable for the next enable.
        compositeDisposable.clear()

        ServiceManagers.unregisterObserver(this)
        videoCallProvider.cancelClick()
        videoCallProvider.stop()
        if (VERBOSE) Log.i(TAG, "<=disable")
    }

    override fun onConnectionStateChanged(state: IConnectionState?) {
        // A null IConnectionState is forwarded as a null State.
        videoCallProvider.setConnectionState(state?.state)
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return videoCallProvider.stateMachine
    }

    override fun getActions(itemIn: Any?): List<IAction?>? {
        if (itemIn == null) return null

        if (itemIn is User) {
            // The single-user action is offered only for online users with isPTVCall set.
            if (!itemIn.isPTVCall || !itemIn.isOnline) return null

            // Closable here, while the group action below is not.
            return listOf(
                ActionBuilder(context, this::class.java)
                    .setTitle(R.string.action_user_video_push_title)
                    .setIcon(R.drawable.ic_ptv_menu)
                    .setOrder(mOrder)
                    .setClosable(true)
                    .setContextRunnable(
                        ContextRunnable {
                            // User List Action
                            if (!isFeatureSupported()) {
                                // The gate is checked when the action runs, not when it is built,
                                // so the current force_tcp value applies.
                                showToastMsg()
                            } else {
                                videoCallProvider.onOutgoingClick(listOf(itemIn))
                            }
                        }
                    ).build()
            )
        }

        // true only when itemIn is an IUsersSource
        if (itemIn == (itemIn as? IUsersSource ?: false)) {
            // A user list gets the group action only in PTV_CALL check mode.
            if ((itemIn as IUsersSource).getUsersCheckMode() != UserListCheckMode.PTV_CALL) return null

            return listOf(
                ActionBuilder(context, this::class.java)
                    .setTitle(R.string.action_user_video_group_call)
                    .setIcon(R.drawable.ic_video_push_inactive)
                    .setOrder(mOrder)
                    .setClosable(false)
                    .setContextRunnable(ContextRunnable {
                        // User List Action
                        if (!isFeatureSupported()) {
                            showToastMsg()
                        } else {
                            // A null filter counts as an empty selection, so the not-selected
                            // message is shown and no call is made.
                            val users = (itemIn as IUsersSource).getUsersFilter() ?: emptyList()
                            if (users.isEmpty()) {
                                toastMsg = context.resources.getText(
                                    R.string.video_call_users_not_selected
                                ).toString()
                                showToastMsg()
                            } else {
                                videoCallProvider.onOutgoingClick(users)
                            }
                        }
                    }).build()
            )
        }

        // Items of any other type get no actions.
        return null
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    fun launchVideo(sessionName: String, currentUser: Boolean) {
        if (VERBOSE) Log.i(TAG, "=>launchVideo sessionName=" + sessionName)

        // When blocked, the call is cancelled through the provider instead of opening the
        // activity.
        if (!isFeatureSupported()) {
            showToastMsg()
            videoCallProvider.cancelClick()
            return
        }

        // Starting an activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP
        // together with SINGLE_TOP reuses an existing TTPtvActivity and delivers the extras to it.
        val intent = Intent(
            context,
            TTPtvActivity::class.java
        )
            .putExtra("SESSION_NAME", sessionName)
            .putExtra("in_out_call", currentUser)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    internal fun isFeatureSupported(): Boolean {
        // Only a force_tcp value that parses to 1 blocks calls. A missing key, a missing
        // ServerConfigManager, other numbers or non-numeric text all count as supported: "1"
        // blocks, while "0" or "yes" do not.
        val isForceTcp = ServiceManagers.get(ServerConfigManager::class.java)?.let {
            try {
                it.getConfig("force_tcp")?.toInt() == 1
            } catch (e: NumberFormatException) {
                false
            }
        } ?: false

        if (isForceTcp) {
            // The reason is left in toastMsg for the caller's showToastMsg.
            toastMsg =
                context.resources.getText(R.string.video_call_not_supported).toString()
            return false
        }

        return true
    }

    internal fun showToastMsg() {
        if (toastMsg.isEmpty()) return
        Toast.makeText(
            context,
            toastMsg,
            Toast.LENGTH_SHORT
        ).show()
    }

    fun showToast(msgIn: String, code: Int) {
        var msg = msgIn
        // Code 1 appends a space and the busy text, so msgIn "X" becomes "X " followed by that
        // string. Other codes show msgIn unchanged.
        if (code == 1) {
            val target = msg
            val builder = StringBuilder()
            builder.append(target)
            builder.append(" ")
            builder.append(context.resources.getString(R.string.individual_call_target_busy))
            msg = builder.toString()
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun <T> getStatuses(o: T?): MutableList<IStatus<T>?>? {
        // Only User items get a status icon. It is visible only for online users with isPTVCall
        // set, the same condition as the single-user action.
        if (o is User) {
            return listOf(object : IStatus<User> {
                override fun getView(ctx: Context): View {
                    val imageView = ImageView(ctx)
                    imageView.setImageResource(R.drawable.ic_mini_ptv)
                    return imageView
                }

                override fun modifyView(u: User, v: View) {
                    if (u.isPTVCall && u.isOnline) {
                        v.visibility = View.VISIBLE
                    } else {
                        v.visibility = View.GONE
                    }
                }

                override fun getOrder(): Int {
                    return mOrder
                }
            }) as MutableList<IStatus<T>?>
        }
        // Other item types get no status.
        return null
    }
}
