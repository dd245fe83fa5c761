/*
 * Connects one-to-one calls to the app's feature framework. enable starts the call manager and
 * registers for connection changes, which it forwards to the manager. It also subscribes to the
 * state machine's call state to drive the ringtone, the outgoing-call sound and channel manager
 * updates; disable undoes all of this. getActions offers call and direct-call actions for a User
 * or an individual-call history event when both sides allow them, and getStatuses supplies a call
 * icon for users. notifyUser only works between enable and disable, since context is set and
 * cleared there.
 */
package com.norvivex.flex.features.individual_call

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.features.individual_call.presenter.IndividualCallDialogPresenter
import com.norvivex.flex.features.individual_call.sip.IndividualCallManagerImpl
import com.norvivex.flex.features.individual_call.sip.IndividualCallProtocolHandler
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.HistoryEvent
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class IndividualCallFeature : IFeature, IConnectionObserver {

    val manager = IndividualCallManagerImpl()
    val callDialogPresenter = IndividualCallDialogPresenter()
    val callProtocolHandler = IndividualCallProtocolHandler()
    /**
     * The state machine wraps the same manager instance that the actions and connection callbacks
     * use, and callState exposes the state machine's stream.
     */
    private val individualCallStateMachine = IndividualCallStateMachine(manager)

    /**
     * Non-null only between enable and disable; notifyUser shows nothing while it is null.
     */
    private var context: Context? = null

    override fun getProtocolHandler() = callProtocolHandler

    val callState: Observable<IndividualCallObject.CallState>
        get() = individualCallStateMachine.callState

    //managers
    private val sipManager: SipManager? by lazy { ServiceManagers.get(SipManager::class.java) }
    private val channelManager: ChannelManager? by lazy { ServiceManagers.get(ChannelManager::class.java) }
    private val audioManager: NorvivexAudioManager? by lazy { ServiceManagers.get(NorvivexAudioManager::class.java) }

    /**
     * Holds the call-state subscription. Clearing it in disable runs the doOnDispose block, which
     * silences any ringtone or outgoing sound still playing.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun enable(ctx: Context) {
        manager.init()
        context = ctx
        ServiceManagers.registerObserver(this);

        // The subscription is made on the io scheduler. doOnDispose stops both sounds if the
        // feature is disabled mid-call, when ENDED would never arrive.
        compositeDisposable.add(callState.subscribeOn(Schedulers.io()).doOnDispose {
            audioManager?.playDefaultRingtone(false);
            audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL);
        }.subscribe {
            when (it) {
                // The sound for REQUESTED depends on the SIP manager's current state. An outgoing
                // session plays the outgoing-call event sound, an incoming session plays the
                // default ringtone, and any other state plays nothing.
                IndividualCallObject.CallState.REQUESTED -> {
                    val state = sipManager?.currentState()
                    when (state) {
                        is IndividualCallStateMachine.SessionOutgoingCall -> {
                            audioManager?.playEventSound(NorvivexAudioManager.OUTGOING_CALL, true, true);
                        }
                        is IndividualCallStateMachine.SessionIncomingCall -> {
                            audioManager?.playDefaultRingtone(true);
                        }
                    }
                }

                // ACTIVE and ENDED are both reported to the channel manager and both stop the
                // ringtone and the outgoing sound.
                IndividualCallObject.CallState.ACTIVE -> {
                    channelManager?.onStateChanged(IndividualCallObject.CallState.ACTIVE);
                    audioManager?.playDefaultRingtone(false);
                    audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL);
                }

                IndividualCallObject.CallState.ENDED -> {
                    channelManager?.onStateChanged(IndividualCallObject.CallState.ENDED);
                    audioManager?.playDefaultRingtone(false);
                    audioManager?.stopEventSound(NorvivexAudioManager.OUTGOING_CALL);
                }
            }
        });
    }

    override fun disable() {
        // clear, unlike dispose, leaves the composite usable, so a later enable can add a new
        // subscription.
        compositeDisposable.clear()

        ServiceManagers.unregisterObserver(this)
        context = null

        manager.stop()
    }

    override fun onConnectionStateChanged(state: IConnectionState?) {
        // Passes null to the manager when the state object itself is null.
        manager.setConnectionState(state?.state)
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    override fun getActions(content: Any?): List<IAction>? {
        val list = ArrayList<IAction>()

        val userManager = ServiceManagers.get(UserManager::class.java)
        // With no user manager or no current user, a default User is used, and its flags decide
        // whether any action appears.
        val currentUser = userManager?.currentUser ?: User()
        var anotherUser: User? = null

        // The other party comes from a User directly, or from a history event only if that event
        // is an individual call. Any other content yields no actions.
        when (content) {
            is User -> {
                anotherUser = content
            }
            is HistoryEvent -> {
                if (content.eventType == HistoryEvent.EventType.INDIVIDUAL_CALL)
                    anotherUser = content.user
            }
        }

        if (currentUser.isAllowIndividualCall && anotherUser != null && anotherUser.isAllowIndividualCall) {

            // Copying the var into a val lets the runnable capture a stable, non-null user.
            val selectedUser = anotherUser
            list.add(FeatureUtils.newAction(R.string.action_user_individual_call_title,
                    R.drawable.selector_action_call, 1000, false, IndividualCallFeature::class.java, object : ContextRunnable {
                override fun run(context: Context) {
                    manager.sendCallRequest(selectedUser)
                }
            }))
        }

        // A direct call additionally needs both sides to allow direct calls, so this action only
        // ever appears together with the normal call action.
        if (currentUser.isAllowIndividualCall && anotherUser != null && anotherUser.isAllowIndividualCall &&
                currentUser.isAllowDirectIndividualCall && anotherUser.isAllowDirectIndividualCall) {
            val selectedUser = anotherUser
            list.add(FeatureUtils.newAction(R.string.action_user_direct_individual_call_title,
                    R.drawable.selector_action_direct_call, 1001, false, IndividualCallFeature::class.java, object : ContextRunnable {
                override fun run(context: Context) {
                    sendDirectCall(selectedUser)
                }
            }))
        }

        // Returns an empty list, not null, when no action applies.
        return list
    }

    fun sendDirectCall(user: User?) {
        // The user must be non-null, or the !! throws.
        manager.sendDirectCallRequest(user!!)
    }

    override fun getEventsFilter(): Collection<Event>? {
        return null
    }

    override fun <T> getStatuses(content: T?): List<IStatus<T>>? {
        // Only User content gets a status. The unchecked cast holds because T is User in that
        // branch; any other content returns null.
        when (content) {
            is User -> {
                return listOf(object : IStatus<User> {
                    override fun getOrder(): Int {
                        return 1000
                    }

                    override fun getView(context: Context): View {
                        val view = ImageView(context);
                        view.setImageResource(R.drawable.ic_call_mini);
                        return view;
                    }

                    // GONE rather than INVISIBLE, so a hidden icon takes no space in the row.
                    override fun modifyView(content: User, view: View) {
                        if (content.isAllowIndividualCall) {
                            view.visibility = View.VISIBLE
                        } else {
                            view.visibility = View.GONE
                        }
                    }
                }) as List<IStatus<T>>
            }
        }
        return null;
    }

    fun notifyUser(msgRes: Int) {
        // Shows nothing when context is null, which is the case before enable and after disable.
        context?.getString(msgRes)?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

}
