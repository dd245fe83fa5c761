/*
 * Tracks the push-to-talk floor for the local user. Press and release requests from several
 * sources are merged into one requested flag, which is sent as PttRequest messages through the
 * connection manager, or granted locally on channels without a PTT queue. Incoming PttUpdate
 * messages decide who holds the floor. Every state change goes through onPttStateChanged, which
 * compares the state against the saved mOldState snapshot to play tones, switch recording,
 * broadcast status and LED intents, and notify the observer. Work runs on the main looper, with
 * delayed runnables for retry, rejection and bridge stop; setContext must run before broadcasts,
 * preferences or the watchdog take effect.
 */
package com.norvivex.flex.service.managers.ptt

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log

import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.presenter.IndividualCallManager
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.api.NorvivexIntentAPI
import com.norvivex.flex.service.hardware.subLcd.SubLcd
import com.norvivex.flex.service.hardware.talkpod.TalkPodPTTLedController
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.user.UserManagerImpl
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.Utils

import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * The constructor dependencies are used throughout: mObserver receives every state notification,
 * mConnectionManager carries outgoing PttRequest messages, and mUserManager and mChannelManager
 * supply the current user and channel.
 */
class PttManagerImpl(
    private val mObserver: IPttObserver,
    private val mAudioManager: NorvivexAudioManager,
    private val mConnectionManager: ConnectionManager,
    private val mUserManager: UserManagerImpl,
    private val mChannelManager: ChannelManager
) : PttManager, IProtocolHandler, NorvivexIntentAPI {
    /**
     * Toggle state for UI presses when the current user has isTogglePTT set. Each press flips it,
     * and every non-toggle request resets it to false.
     */
    var pttPressed = false
    /**
     * Fetched once from the individual call feature on the first requestPttInner call, then
     * reused.
     */
    private var mIndividualCallManager: IndividualCallManager? = null
    /**
     * Null until setContext runs. Every broadcast goes through context?, so nothing is broadcast
     * before then.
     */
    private var context: Context? = null
    private var talkPodPTTLedController: TalkPodPTTLedController? = null
    private var subLcd: SubLcd? = null
    /**
     * Set by onConnectionLost and cleared by clean.
     */
    private var connectionLost = false
    /**
     * Mutable snapshot of the last published state. onPttStateChanged and talkStateChanged compare
     * live values against it to detect edges such as requested or granted changing.
     */
    private data class OldPttState(
        override var blocked: Boolean = false,
        override var requested: Boolean = false,
        override var granted: Int = PttState.GRANTED_NONE,
        override var grantedUser: User? = null,
        override var grantedInfo: String? = null,
        override var userTalking: User? = null,
        override var userTalkState: Int = PttState.TALK_STATE_IDLE,
        override var channelTalking: Channel? = null
    ) : PttState {
        /**
         * Copies the values, not the live view, so later writes to the backing fields do not alter
         * the snapshot.
         */
        fun copy(s: PttState) {
            blocked = s.blocked
            requested = s.requested
            granted = s.granted
            grantedUser = s.grantedUser
            grantedInfo = s.grantedInfo
            userTalking = s.userTalking
            userTalkState = s.userTalkState
            channelTalking = s.channelTalking
        }
    }

    /**
     * Live read-only view: each getter reads the current backing field, so anyone holding this
     * object sees later changes without being handed a new one.
     */
    private val pttState: PttState = object : PttState {
        override val blocked: Boolean
            get() = mBlocked
        override val requested: Boolean
            get() = bPttRequested
        override val granted: Int
            get() = mGranted
        override val grantedUser: User?
            get() = mGrantedUser
        override val userTalking: User?
            get() = mUserTalking
        override val userTalkState: Int
            get() = mUserTalkState
        override val channelTalking: Channel?
            get() = mChannelTalking
        override val grantedInfo: String?
            get() = mGrantedInfo
    }

    private var sharedPreferences: SharedPreferences? = null

    /**
     * One slot per PTT source. The floor counts as requested while any slot is true.
     */
    private val pttReq = BooleanArray(PttManager.PTT_SOURCES)
    /**
     * Cached result of isPttRequested, refreshed in requestPttInner and compared by mCheckPtt
     * against what was last sent.
     */
    @Volatile
    private var bPttRequested: Boolean = false
    /**
     * The start value of the last PttRequest actually built for the server. mCheckPtt resends when
     * the desired value differs from it.
     */
    private var bPttRequestedSent: Boolean = false
    /**
     * Requests sent without a PttUpdate reply. It rises per direct send, falls per update, and is
     * reset by mCheckPtt, clean and channelChange. Once it reaches MAX_SENT_WITHOUT_RES (2),
     * requestPttInner stops sending directly and defers to checkPtt.
     */
    private var mSentWithoutResponse = 0
    private var mGranted = PttState.GRANTED_NONE
    private var mGrantedInfo: String? = null
    private var mGrantedUser: User? = null
    private var mUserTalking: User? = null
    private var mChannelTalking: Channel? = null
    private var mUserTalkState = PttState.TALK_STATE_IDLE
    /**
     * Time of the last accepted talkStateChanged call, used for its one-second throttle.
     */
    private var mUserTalkingTime: Long = 0
    private var mBlocked = false
    /**
     * When true, channels with isNoPttQueue still send a real request to the server instead of
     * granting locally.
     */
    private var mForcePttSend: Boolean = false
    /**
     * Main-looper handler: re-posted calls and all delayed runnables run here, which keeps state
     * changes on one thread.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    private val individualCallFeature = FeatureHelper(
        IndividualCallFeature::class.java
    )
    /**
     * Latest PttUpdate with a granted session, keyed by channel id. An update without a granted
     * session removes its channel, and a lost connection clears the whole map.
     */
    private val channelsPttUpdate = HashMap<Int, NorvivexProto.PttUpdate>()
    private val emergencyCallFeature: EmergencyFeatureHelper by lazy { EmergencyFeatureHelper() }
    /**
     * Creates the LED and sub-LCD helpers, loads the default preferences and re-arms the watchdog.
     * Calling it again cancels the previous timer before possibly starting a new one.
     */
    fun setContext(ctx: Context) {
        this.context = ctx
        talkPodPTTLedController = TalkPodPTTLedController(ctx)
        subLcd = SubLcd(ctx)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

        //WatchDog
        var enable = sharedPreferences?.getBoolean("local", false)
        // Starting the clock now keeps the first tick from firing at once.
        lastPttRequest = System.currentTimeMillis()
        var t: Timer
        var o: TimerTask = object : TimerTask() {
            override fun run() {
                // Every second, on the main thread: if more than 10000 ms have passed since
                // lastPttRequest and pttBusy is set, it clears pttBusy and gives the observer an
                // all-idle state. This path bypasses onPttStateChanged, so mOldState, tones, LEDs
                // and broadcasts stay untouched. Example: busy stamped at t=0 is cleared by the
                // tick after t=10000.
                mHandler.post { if (System.currentTimeMillis() - lastPttRequest > 10000) {
                    if (pttBusy == true) {
                        pttBusy = false
                            mObserver.onPttStateChanged(object : PttState {
                                override val blocked: Boolean
                                    get() = false
                                override val requested: Boolean
                                    get() = false
                                override val granted: Int
                                    get() = PttState.GRANTED_NONE
                                override val grantedUser: User?
                                    get() = null
                                override val grantedInfo: String?
                                    get() = null
                                override val userTalking: User?
                                    get() = null
                                override val userTalkState: Int
                                    get() = PttState.TALK_STATE_IDLE
                                override val channelTalking: Channel?
                                    get() = null
                            })
                        }

                    }
                }

            }
        }
        // Cancelled first so that repeated setContext calls never leave two watchdogs running.
        watchdogTimer?.cancel()
        watchdogTimer = null
        if (enable == true) {
            // Daemon timer: the first run is immediate and the period is 1000 ms.
            t = Timer(true)
            t.scheduleAtFixedRate(o, 0, 1000)
            watchdogTimer = t
        }

    }

    /**
     * The grant is cleared only after PTT_REJECT_DELAY (500 ms) through mSetPttRejected, and clean
     * cancels it if it runs first. Cached per-channel grants are dropped at once.
     */
    fun onConnectionLost() {
        connectionLost = true
        mHandler.postDelayed(mSetPttRejected, PTT_REJECT_DELAY)
        channelsPttUpdate.clear()
    }

    /**
     * Resets after reconnect: cancels the pending rejection, zeroes the unanswered counter,
     * unblocks, re-registers with the user manager, then releases every source.
     */
    fun clean() {
        connectionLost = false
        mHandler.removeCallbacks(mSetPttRejected)
        mSentWithoutResponse = 0
        setPttBlocked(false)
        mUserManager.setPttManager(this)

        // PTT_ALL clears every slot, which sends a release only if the merged flag was true.
        requestPtt(false, PttManager.PTT_ALL)
    }

    /**
     * Public entry point, with filters in order: hardware sources disabled by preference, hardware
     * mapped to SOS, individual call on PTT, UI PTT disabled, UI toggle mode. Anything left
     * reaches requestPttInner.
     */
    override fun requestPtt(pressed: Boolean, source: Int) {


        // The preference defaults to true, so hardware sources are ignored only when it is
        // explicitly false. Both presses and releases from HW_PTT, SONIM_PTT and LEFT_BUTTON are
        // then dropped.
        if (sharedPreferences != null && !sharedPreferences!!.getBoolean("use_hw_intents_ptt", true)
            && listOf(
                PttManager.PTT_FROM_HW_PTT,
                PttManager.PTT_FROM_SONIM_PTT,
                PttManager.PTT_FROM_LEFT_BUTTON
            )
                .contains(source)
        ) return

        // In SOS mode a press raises an emergency, and the release is also consumed here, so
        // neither ever reaches the PTT state.
        if (sharedPreferences != null && sharedPreferences!!.getBoolean("use_hw_intents_ptt_as_sos", false)
            && listOf<Int>(
                PttManager.PTT_FROM_HW_PTT,
                PttManager.PTT_FROM_SONIM_PTT,
                PttManager.PTT_FROM_LEFT_BUTTON
            )
                .contains(source)
        ) {
            if (pressed) emergencyCallFeature.throwEmergency(false, true)
            Log.i(TAG, "=requestPtt throwEmergency $pressed $source")
            return
        }

        if (sharedPreferences != null) {
            val useIndividualCallOnPtt =
                sharedPreferences!!.getBoolean("use_individualcall_onptt", false)
            var userDisplaying = mUserManager.userDisplayingState


            // Only a press qualifies, with the preference on while the user manager reports a user
            // being displayed. Both users must allow individual and direct individual calls;
            // otherwise the press falls through to normal PTT.
            if (pressed && useIndividualCallOnPtt && userDisplaying) {
                val selectedUser = mUserManager.selectedUser
                if (selectedUser != null
                    && mUserManager.currentUser.isAllowIndividualCall
                    && selectedUser.isAllowIndividualCall
                    && mUserManager.currentUser.isAllowDirectIndividualCall
                    && selectedUser.isAllowDirectIndividualCall
                ) {
                    individualCallFeature.use {
                        it.manager.sendDirectCallRequest(selectedUser)
                    }
                    return
                }
            }
        }

        if (source == PttManager.PTT_FROM_UI) {
            // A UI press or release is dropped when the current user's "dis_ptt_scrn" config is
            // true.
            if (mUserManager.currentUser.getBooleanConfig("dis_ptt_scrn")) {
                return
            }
        }
        if (source == PttManager.PTT_FROM_UI) {
            // Toggle mode ignores releases. Each accepted press flips pttPressed and applies it to
            // all sources.
            if (mUserManager.currentUser.isTogglePTT) {
                if (!pressed) return
                if (pressed) {

                    val userTalkingUser = mGrantedUser ?: User()

                    // The flip is refused only while another user holds the floor (pttBusy) and
                    // nothing is requested locally, unless the grantee's priorityValue is lower
                    // than ours. With no grantee, a default User() is compared. Example: busy, not
                    // requested, grantee priority 5 and ours 3: 5<3 is false, so the press is
                    // ignored.
                    if(!(pttBusy && !isPttRequested()) || userTalkingUser.priorityValue < mUserManager.currentUser.priorityValue)
                    {
                        pttPressed=!pttPressed
                        requestPttInner(pttPressed, PttManager.PTT_ALL)
                    }
                }

                return
            }
        }

        // Non-toggle path; pttPressed is reset so the next toggle press starts from false.
        requestPttInner(pressed, source)
        pttPressed=false

    }

    /**
     * Applies per-user and per-channel gates, records the source in pttReq, and sends only when
     * the merged flag changes.
     */
    private fun requestPttInner(pressed: Boolean, source: Int) {
        Log.d(
            TAG,
            "requestPttInner() called with: pressed = [" + pressed + "]" +
                    ", source = [" + source + "]" +
                    "mBlocked = [" + mBlocked + "]" +
                    "bPttRequested = [" + bPttRequested + "]" +
                    "mSentWithoutResponse = [" + mSentWithoutResponse + "]"
        )
        Log.d(TAG, "CHECK " + mIndividualCallManager?.isIndividualCallActive())
        if (mIndividualCallManager == null) {
            FeatureHelper(
                IndividualCallFeature::class.java
            ).use {
                mIndividualCallManager = it.manager
            }
        }


        // With isDisablePtt set, presses are dropped unless an individual call is active, and
        // releases still pass. The check is skipped while no individual call manager is available.
        if (mUserManager.currentUser.isDisablePtt && mIndividualCallManager != null && mIndividualCallManager?.isIndividualCallActive() != true) {
            if (pressed) return
        }
        // Uses the ChannelManager registered in ServiceManagers, not the injected one. On an
        // active channel with no ongoing call, it records the action time if more than 500 ms have
        // passed since the last one.
        if (ServiceManagers.get(ChannelManager::class.java)?.isCurrentChannelActive == true
            && ServiceManagers.get(ChannelManager::class.java)?.isOngoingCall == false
        ) {
            if (Math.abs(
                    System.currentTimeMillis() - (ServiceManagers.get(ChannelManager::class.java)?.lastActionWithChannelsTime
                        ?: 0)
                ) > 500
            ) {
                ServiceManagers.get(
                    ChannelManager::class.java
                )
                    ?.lastActionWithChannelsTime = System.currentTimeMillis()
            }
        } else
        {
            // If the channel is not active and there is no ongoing call, a press is dropped;
            // releases still pass.
            if (pressed && ServiceManagers.get(
                    ChannelManager::class.java
                )?.isOngoingCall != true
            ) return


        }

        // Off-thread callers are re-posted through the public requestPtt, so every filter above
        // runs again on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post { requestPtt(pressed, source) }
            return
        }

        // While blocked, presses are dropped but releases go through, so a held PTT can still be
        // released.
        if (mBlocked && pressed) return

        // Sends only when the merged flag changes and fewer than 2 sends await a reply. Otherwise
        // checkPtt reconciles after 250 ms. Example: press, release, press with no replies: the
        // counter goes 0→1→2, and the third change is sent later by mCheckPtt if it differs from
        // the last value sent.
        val oldPttRequested = bPttRequested
        setPttRequested(source, pressed)
        bPttRequested = this.isPttRequested()
        if (oldPttRequested != bPttRequested && mSentWithoutResponse < MAX_SENT_WITHOUT_RES) {
            mSentWithoutResponse++
            sendPttRequest(bPttRequested)
        } else {
            checkPtt()
        }
    }

    /**
     * Does nothing when the value is unchanged. Blocking releases every source; unblocking resyncs
     * recording with the current grant. Either way, observers are notified.
     */
    override fun setPttBlocked(block: Boolean) {
        if (mBlocked == block) return

        mBlocked = block
        if (block) {
            requestPtt(false, PttManager.PTT_ALL)
        } else {
            mAudioManager.setRecording(pttState.granted == PttState.GRANTED)
        }
        onPttStateChanged(pttState)
    }

    override fun setForcePttSend(forcePttSend: Boolean) {
        mForcePttSend = forcePttSend
    }

    /**
     * Sources 0..7 index pttReq directly. For TOGGLE_PTT and LEFT_BUTTON a press flips the slot,
     * so a repeated press without a release turns it off; a release clears it. Other sources store
     * req as given, PTT_ALL fills every slot, and any other value is ignored.
     */
    private fun setPttRequested(source: Int, req: Boolean) {
        Log.d(
            TAG,
            "setPttRequested() called with: source = [" + source + "]" +
                    ", req = [" + req + "]" +
                    "pttReq = [" + pttReq.contentToString() + "]"
        )
        if (source in 0..7) {
            if (source == PttManager.PTT_FROM_TOGGLE_PTT && req) {
                pttReq[PttManager.PTT_FROM_TOGGLE_PTT] = !pttReq[PttManager.PTT_FROM_TOGGLE_PTT]
            } else if (source == PttManager.PTT_FROM_LEFT_BUTTON && req) {
                pttReq[PttManager.PTT_FROM_LEFT_BUTTON] = !pttReq[PttManager.PTT_FROM_LEFT_BUTTON]
            } else {
                pttReq[source] = req
            }
        } else if (source == PttManager.PTT_ALL) {
            Arrays.fill(pttReq, req)
        }
    }

    override fun getPttState(): PttState = pttState

    /**
     * OR across all slots: true if any source currently holds PTT.
     */
    override fun isPttRequested(): Boolean
        {
            var req = pttReq[0]
            for (r in pttReq) {
                req = req or r
            }
            return req
        }


    /**
     * Has two modes. On a no-queue channel, unless forced or the user is in emergency, the floor
     * is granted or cleared locally with no server message. Otherwise a PttRequest is built and
     * sent. Both end with notification and bridge tracking.
     */
    private fun sendPttRequest(start: Boolean) {
        Log.d(
            TAG,
            "sendPttRequest() called with: \n" +
                    "mSentWithoutResponse = [" + mSentWithoutResponse + "]" +
                    "\nmGranted = [" + mGranted + "]" +
                    "\nmGrantedUser = [" + mGrantedUser + "]" +
                    "\nbPttRequestedSent = [" + bPttRequestedSent + "]" +
                    "\nmPttState = [" + pttState + "]" +
                    "\nisNoPttQueue = [" + mChannelManager.currentChannel.isNoPttQueue + "]" +
                    "\nmForcePttSend = [" + mForcePttSend + "]" +
                    "\nmUserManager.currentChannel.isEmergency = [" + mChannelManager.currentChannel.isEmergency + "]" +
                    "\nmUserManager.currentUser.isEmergency = [" + mUserManager.currentUser.isEmergency + "]" +
                    "\nmUserManager.currentUser.emergencyUserId = [" + mChannelManager.currentChannel.emergencyUserId + "]" +
                    "\nmGrantedUser.isTalking = [" + mGrantedUser?.isTalking + "]" +
                    ""
        )

        // When the channel config remote_enabled is "1", the unanswered counter is reset before
        // this send.
        if ("1" == mChannelManager.currentChannel.getConfig("remote_enabled"))
            mSentWithoutResponse = 0


        if ((mChannelManager.currentChannel.isNoPttQueue && !mForcePttSend) && !mUserManager.currentUser.isEmergency) {

            // No server reply will come in this mode, so this undoes the caller's increment.
            mSentWithoutResponse--
            if (start && !isGrantedUserCallEmergency) {
                Log.d(TAG, "sendPttRequest update state to GRANTED")
                mGranted = PttState.GRANTED
                mGrantedUser = mUserManager.currentUser
                mUserTalking = mGrantedUser
                mUserTalkState = PttState.TALK_STATE_NORMAL
                mChannelTalking = mUserTalking?.channel
                onPttStateChanged(pttState)

                checkBridgePtt(start)
                return
            } else {
                Log.d(TAG, "sendPttRequest update state to PASSIVE")
                // The previous grantee is reported passive before the grant is cleared, so the
                // user list stops showing them talking.
                if (mGrantedUser != null) {
                    mGrantedUser!!.talkingState = User.TALKINGSTATE_PASSIVE
                    mUserManager.reportUserStatusUpdate(mGrantedUser!!.id)
                }
                mGranted = PttState.GRANTED_NONE
                mGrantedUser = null
                onPttStateChanged(pttState)

                checkBridgePtt(start)
                return
            }
        } else {
            Log.d(TAG, "sendPttRequest NEW PttRequest")
            // Recorded before sending so that mCheckPtt can compare the desired state against what
            // was sent.
            bPttRequestedSent = start
            val ptt = NorvivexProto.PttRequest.newBuilder()
            ptt.setStart(start)
            if (mChannelManager.currentChannel.isBridge) {
                // On a bridge channel, an emergency user's request carries the BridgeEmergency
                // type.
                if (mUserManager.currentUser.isEmergency) {
                    ptt.setType(NorvivexProto.PttRequest.Type.BridgeEmergency)
                }
            }
            // While a bridge PTT is running, a stop is not sent here. checkBridgePtt then
            // schedules mBridgeStopPtt, which clears the flag and calls back in 500 ms, when the
            // stop does get sent. A new start within that window cancels the pending stop.
            if (!mBridgePttStarted || start) {
                mConnectionManager.sendTcpMessage(
                    NorvivexProtocol.MessageType.PttRequest,
                    ptt
                )
            }
            onPttStateChanged(pttState)

            checkBridgePtt(start)
        }
    }

    /**
     * Only PttUpdate messages are routed to handleMessage.
     */
    override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> {
        val types = HashSet<NorvivexProtocol.MessageType>()
        types.add(NorvivexProtocol.MessageType.PttUpdate)
        return types
    }

    /**
     * The cast relies on getHandledMessageTypes listing only PttUpdate. The per-channel cache is
     * updated before the update is applied with the channel check on.
     */
    override fun handleMessage(type: NorvivexProtocol.MessageType, msg: MessageLite) {
        val pttUpdate = msg as NorvivexProto.PttUpdate
        if (pttUpdate.hasGrantedSession()) {
            channelsPttUpdate[pttUpdate.channelId] = pttUpdate
        } else {
            channelsPttUpdate.remove(pttUpdate.channelId)
        }

        handlePttUpdate(pttUpdate, true)
    }

    /**
     * For a granted session, the user is looked up online. An unknown user clears the grant. The
     * current user gets GRANTED whatever the channel. Other users get GRANTED_OTHER only if the
     * update has no channel id, matches the current channel, or the check is off; otherwise the
     * state is left as is but observers are still notified.
     */
    private fun handlePttUpdate(pttUpdate: NorvivexProto.PttUpdate, isCheckCurrentChannel: Boolean) {
        Log.i(
            TAG,
            "PttManagerImpl isGranted=" + pttUpdate.hasGrantedSession() + " isChannelSame=" + (pttUpdate.channelId == mChannelManager.currentChannel.id) + " mPttState=" + pttState
        )
        if (pttUpdate.hasGrantedSession()) {
            val oldGrantedUser = this.mGrantedUser
            val user = mUserManager.getOnlineUser(pttUpdate.grantedSession)
            if (user == null) {
                this.mGrantedUser = null
                mGrantedInfo = ""
                mGranted = PttState.GRANTED_NONE
                mUserTalkState = PttState.TALK_STATE_IDLE
            } else if (user.isCurrent) {
                this.mGrantedUser = user
                mUserTalking = user
                mUserTalkState = PttState.TALK_STATE_NORMAL
                mChannelTalking = user.channel
                mGrantedInfo = pttUpdate.grantedInfo
                mGranted = PttState.GRANTED
            } else if (!isCheckCurrentChannel || pttUpdate.channelId == mChannelManager.currentChannel.id || !pttUpdate.hasChannelId()) {
                this.mGrantedUser = user
                mUserTalking = user
                mUserTalkState = PttState.TALK_STATE_NORMAL
                mChannelTalking = user.channel
                mGrantedInfo = pttUpdate.grantedInfo
                mGranted = PttState.GRANTED_OTHER
                // The incoming tone plays only when PTT tones are enabled and we are not
                // requesting ourselves.
                if (mAudioManager.isPlayPttTone && !pttState.requested) {
                    mAudioManager.playEventSound(NorvivexAudioManager.PTT_INCOMING)
                }
            }
            onPttStateChanged(pttState)
            // Talking-state reports go only to users who changed. Example: a grant moving from A
            // to B marks A passive and B talking; a repeat grant to A reports nothing.
            if (oldGrantedUser != null) {
                var updateUser: User? = oldGrantedUser
                if (updateUser == this.mGrantedUser) updateUser = null
                if (updateUser != null) {
                    updateUser.talkingState = User.TALKINGSTATE_PASSIVE
                    mUserManager.reportUserStatusUpdate(updateUser.id)
                }
            }
            if (this.mGrantedUser != null) {
                var updateUser: User? = this.mGrantedUser
                if (updateUser == oldGrantedUser) updateUser = null
                if (updateUser != null) {
                    updateUser.talkingState = User.TALKINGSTATE_TALKING
                    mUserManager.reportUserStatusUpdate(updateUser.id)
                }
            }
        } else {
            // A release clears the grant only under the same channel rule as grants, so releases
            // for other channels leave the current holder intact.
            if (!isCheckCurrentChannel || pttUpdate.channelId == mChannelManager.currentChannel.id || !pttUpdate.hasChannelId()) {
                mGrantedInfo = ""
                mGranted = PttState.GRANTED_NONE
                mUserTalkState = PttState.TALK_STATE_IDLE
                if (this.mGrantedUser != null) {
                    this.mGrantedUser!!.talkingState = User.TALKINGSTATE_PASSIVE
                    mUserManager.reportUserStatusUpdate(this.mGrantedUser!!.id)
                }
                mGrantedUser = null
                onPttStateChanged(pttState)
            }

            // If we still hold the floor after an update for another channel, the talking user is
            // realigned with the grantee.
            if (mGranted == PttState.GRANTED) {
                if (mUserTalking != mGrantedUser) {
                    mUserTalking = mGrantedUser
                    mUserTalkState = PttState.TALK_STATE_NORMAL
                    mChannelTalking = mUserTalking?.channel
                    onPttStateChanged(pttState)
                }
            }
        }
        // Every update counts as a reply. checkPtt then reconciles any change made while replies
        // were pending.
        mSentWithoutResponse--
        checkPtt()

    }

    /**
     * Debounced: each call pushes the run 250 ms later, so a burst of calls runs mCheckPtt once.
     */
    private fun checkPtt() {
        mHandler.removeCallbacks(mCheckPtt)
        mHandler.postDelayed(mCheckPtt, 250)
    }

    private var mBridgePttStarted = false
    /**
     * On a non-bridge channel the flag is simply cleared. On a bridge channel, or when there is no
     * current channel, any pending stop is cancelled; a start sets the flag and a stop schedules
     * mBridgeStopPtt in 500 ms if a bridge PTT was running.
     */
    private fun checkBridgePtt(start: Boolean) {
        if (mChannelManager.currentChannel != null && !mChannelManager.currentChannel.isBridge) {
            mBridgePttStarted = false
        } else {
            Log.d(TAG, "=checkBridgePtt sendPttRequest $start")
            mHandler.removeCallbacks(mBridgeStopPtt)
            if (start) {
                mBridgePttStarted = true
            } else {
                if (mBridgePttStarted) {
                    mHandler.postDelayed(mBridgeStopPtt, 500)
                }
            }
        }
    }

    /**
     * With updateUIonly set, only the observer is notified; otherwise the full path runs, with
     * tones, recording and broadcasts. Exceptions are printed and swallowed.
     */
    override fun refreshPtt(updateUIonly: Boolean) {
        try {
            if (updateUIonly) {
                mObserver?.onPttStateChanged(pttState)
            } else {
                onPttStateChanged(pttState)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Talk-state reports, re-posted to the main thread. Non-zero states are throttled to one per
     * 1000 ms, while 0 always passes. Example: 1 at t=0 is accepted, 2 at t=400 is dropped, and 2
     * at t=1200 is accepted.
     */
    fun talkStateChanged(session: Int, talkState: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post { talkStateChanged(session, talkState) }
            return
        }
        val t = System.currentTimeMillis()
        // Ignore talking updates arriving less than a second after the previous one
        if (talkState != 0 && abs(t - mUserTalkingTime) < 1000)
            return
        mUserTalkingTime = t

        // While we hold the floor, the talking user is pinned to the grantee in NORMAL state; a 0
        // report also restores this.
        if (mGranted == PttState.GRANTED && (mUserTalking != pttState.grantedUser || talkState == 0)) {
            mUserTalking = pttState.grantedUser
            mUserTalkState = PttState.TALK_STATE_NORMAL
            mChannelTalking = mUserTalking?.channel
        } else {
            // Outside that case, only states 0..3 look up the user by session. Other values, or an
            // unknown session, leave the talking fields unchanged.
            val users = if (talkState in 0..3) {
                mUserManager.users
            } else {
                null
            }
            val updateUser = users?.find { it.session == session }
            updateUser?.let {
                mUserTalking = it
                mChannelTalking = it.channel
                mUserTalkState = talkState
            }
        }

        // Observers are notified only when the talking user, channel or state differs from the
        // last published snapshot.
        if (mUserTalking != mOldState.userTalking || mChannelTalking != mOldState.channelTalking || mUserTalkState != mOldState.userTalkState) {
            Log.d(TAG, "talkStateChanged changed $mUserTalking $mUserTalkState")


            onPttStateChanged(pttState)
        }
    }

    /**
     * Resends the desired state if it diverged from the last sent one. The counter is then zeroed
     * so that new changes can be sent directly again.
     */
    private val mCheckPtt = Runnable {
        if (bPttRequested != bPttRequestedSent) {
            sendPttRequest(bPttRequested)
        }
        mSentWithoutResponse = 0
    }

    /**
     * Runs 500 ms after connection loss unless clean cancels it. It marks the grantee passive and
     * clears the grant.
     */
    private val mSetPttRejected = Runnable {
        if (mGrantedUser != null) {
            mGrantedUser!!.talkingState = User.TALKINGSTATE_PASSIVE
            mUserManager.reportUserStatusUpdate(mGrantedUser!!.id)
        }
        mGrantedInfo = ""
        mGranted = PttState.GRANTED_NONE
        mGrantedUser = null
        onPttStateChanged(pttState)
    }

    /**
     * Sends the postponed bridge stop only if no new start came in and the channel is still a
     * bridge. The flag is cleared first so that sendPttRequest does not suppress the send.
     */
    private val mBridgeStopPtt = Runnable {
        if (mBridgePttStarted) {
            Log.d(TAG, "=checkBridgePtt POSTPONED stop")
            mBridgePttStarted = false
            val channel = mChannelManager.currentChannel
            if (channel != null && channel.isBridge) {
                sendPttRequest(false)
            }
        }
    }

    /**
     * Seeded in init from the live state, so the first notification compares against the initial
     * values.
     */
    private val mOldState = OldPttState()
    /**
     * Reused for every status broadcast, so its extras accumulate: each broadcast carries the
     * latest ptt.requested and ptt.granted values set so far.
     */
    private val pttIntent: Intent = Intent()

    /**
     * Replaced with a fresh intent on idle, so stale talking name, id and alias extras are
     * dropped.
     */
    private var indicatorIntent: Intent? = Intent()

   init {
        pttIntent.action = "com.norvivex.api.ptt.status"

        indicatorIntent?.action = "com.norvivex.api.talk"

        mOldState.copy(pttState)

    }


    /**
     * Central notifier. It sends the talking indicator, handles requested edges (tones, request
     * broadcast) and granted edges (recording, tones, skipped while blocked), updates the
     * snapshot, notifies the observer, then sets LEDs and the granted broadcast by grant value.
     */
    private fun onPttStateChanged(pttState: PttState) {
        // Send intent with talking indicator
        if ((pttState.granted != PttState.GRANTED_NONE && pttState.grantedUser != null) ||
            pttState.userTalkState != PttState.TALK_STATE_IDLE
        ) {
            // Counts as talking when someone holds the floor with a known grantee, or the talk
            // state is not idle. The audio "off" intent is delayed by PTT_AUDIO_RELEASE_INTENT
            // (100 ms), while "on" is immediate.
            mAudioManager.sendAudioIntentPtt(true)
            indicatorIntent?.putExtra("talking.name", pttState.userTalking?.name)
            indicatorIntent?.putExtra("talking.id", pttState.userTalking?.id)
            indicatorIntent?.putExtra("talking", true)
            indicatorIntent?.putExtra("talking.alias", pttState.userTalking?.alias)
            Log.d(TAG, "sendBroadcast " + Utils.logIntent(indicatorIntent!!))
            context?.sendBroadcast(indicatorIntent)

        } else {
            mAudioManager.sendAudioIntentPttDelayed(false, PTT_AUDIO_RELEASE_INTENT)
            indicatorIntent = Intent()
            indicatorIntent?.action = "com.norvivex.api.talk"
            indicatorIntent?.putExtra("talking", false)
            Log.d(TAG, "sendBroadcast " + Utils.logIntent(indicatorIntent!!))
            context?.sendBroadcast(indicatorIntent)
        }


        // Play PTT request sound if requested state was changed

        if (pttState.requested != mOldState.requested) {

            if (pttState.requested) {
                val playRequestTone = sharedPreferences?.getBoolean("endless_busy_tone", false) ?: false;
                // Because requested is true here, the third argument reduces to the
                // "endless_busy_tone" preference being on while the state is not GRANTED.
                mAudioManager.playEventSound(
                    NorvivexAudioManager.PTT_BUSY, true,
                    playRequestTone && (pttState.requested != (pttState.granted == PttState.GRANTED))
                )
                // Send PTT request broadcast
                pttIntent.putExtra("ptt.requested", true)
                Log.d(TAG, "sendBroadcast " + Utils.logIntent(pttIntent))
                context?.sendBroadcast(pttIntent)
            } else {
                mAudioManager.stopEventSound(NorvivexAudioManager.PTT_BUSY)
                mAudioManager.stopEventSound(NorvivexAudioManager.PTT_GRANTED)
                mAudioManager.playEventSound(NorvivexAudioManager.PTT_UNPRESSED)
                pttIntent.putExtra("ptt.requested", false)
                Log.d(TAG, "sendBroadcast " + Utils.logIntent(pttIntent))
                context?.sendBroadcast(pttIntent)

            }
        }

        // Update LEDs and update mic recorder if granted state was changed, except when mic blocked.
        if (pttState.granted != mOldState.granted && !mBlocked) {


            // On a granted edge, GRANTED stops the busy tone, plays the granted tone and starts
            // recording. Losing the grant stops recording unless recordingFlag is 3, and plays the
            // on-hold tone only while a request is still held.
            if (pttState.granted == PttState.GRANTED) {
                mAudioManager.stopEventSound(NorvivexAudioManager.PTT_BUSY)
                mAudioManager.playEventSound(NorvivexAudioManager.PTT_GRANTED)

                // Start transmitting audio
                mAudioManager.setRecording(true)

            } else { // Denied or Denied_Match

                if (mAudioManager.recordingFlag != 3) mAudioManager.setRecording(false)
                // Play sound only if ptt was requested
                if (pttState.requested) mAudioManager.playEventSound(NorvivexAudioManager.PTT_ON_HOLD)
            }

        }


        Log.v(
            TAG, "onPttStateChanged: stt:" + pttState.requested + ":"
                    + pttState.granted + ":" + pttState.grantedUser + ", oldStt:"
                    + mOldState + ", userTalking:" + pttState.userTalking + ", userTalkState:"
                    + pttState.userTalkState
        )

        // Backup old ptt state
        mOldState.copy(pttState)
        // mOldState has just been updated, so any change the observer triggers is compared against
        // this state.
        mObserver?.onPttStateChanged(pttState)
        var intent = Intent()
        // GRANTED_NONE turns both LEDs off, clears pttBusy and broadcasts granted false. GRANTED
        // turns the red LED on and broadcasts granted true. GRANTED_OTHER turns the green LED on,
        // sets pttBusy and stamps the watchdog clock.
        when (pttState.granted) {
            PttState.GRANTED_NONE -> {


                talkPodPTTLedController?.notififyLed(TalkPodPTTLedController.LED_OFF)
                intent.action = "com.dfl.redled.off"
                context?.sendBroadcast(intent)
                intent.action = "com.dfl.greenled.off"
                context?.sendBroadcast(intent)


                // pttBusy gates toggle presses in requestPtt.
                pttBusy = false

                pttIntent.putExtra("ptt.granted", false)
                Log.d(TAG, "sendBroadcast " + Utils.logIntent(pttIntent))

                context?.sendBroadcast(pttIntent)
            }
            PttState.GRANTED -> {
                talkPodPTTLedController?.notififyLed(TalkPodPTTLedController.LED_RED)

                //sendBroadcast RED LED
                intent.action = "com.dfl.redled.on"
                context?.sendBroadcast(intent)

                pttIntent.putExtra("ptt.granted", true)
                Log.d(TAG, "sendBroadcast " + Utils.logIntent(pttIntent))

                context?.sendBroadcast(pttIntent)
            }

            PttState.GRANTED_OTHER -> {
                talkPodPTTLedController?.notififyLed(TalkPodPTTLedController.LED_GREEN)

                //sendBroadcast GREEN LED
                intent.action = "com.dfl.greenled.on"
                context?.sendBroadcast(intent)

                pttBusy = true
                // The watchdog measures its 10000 ms from this stamp.
                lastPttRequest = System.currentTimeMillis()
            }
        }

    }




    /**
     * Resyncs with a new channel, using the current user's channel or an empty Channel(). The sent
     * flag survives unless select_channel_to_ptt is "1" and its timeout is "0"; example: with "1"
     * and "0" the server gets start=false. No-queue channels set the grant locally without
     * notifying observers.
     */
    override fun channelChange() {

        val currentChannel = mUserManager.currentUser.channel ?: Channel()
        val noPtt: Boolean = (currentChannel.isNoPttQueue)
        bPttRequestedSent = (bPttRequestedSent
                && (currentChannel.getConfig("select_channel_to_ptt") != "1" || currentChannel.getConfig("select_channel_to_ptt_timeout") != "0"))
        mSentWithoutResponse = 0
        if (!noPtt) {
            val ptt = NorvivexProto.PttRequest.newBuilder()
            ptt.setStart(bPttRequestedSent)
            mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.PttRequest, ptt)
        } else if (bPttRequestedSent) {
            mGranted = PttState.GRANTED
            mGrantedUser = mUserManager.currentUser
        } else {
            mGranted = PttState.GRANTED_NONE
            mGrantedUser = null
        }


    }

    /**
     * True when the current grantee is the current channel's emergency user. sendPttRequest uses
     * it to refuse a local grant.
     */
    private val isGrantedUserCallEmergency: Boolean
        get() =
            mGrantedUser != null && mGrantedUser!!.id == mChannelManager.currentChannel.emergencyUserId

    /**
     * The delays are in milliseconds. MAX_SENT_WITHOUT_RES caps direct sends that await a
     * PttUpdate.
     */
    companion object {

        private val TAG = PttManagerImpl::class.java.simpleName
        const val PTT_AUDIO_RELEASE_INTENT: Long = 100
        const val PTT_REJECT_DELAY: Long = 500
        const val MAX_SENT_WITHOUT_RES = 2
        const val INRICO_RED_OFF = "com.dfl.redled.off"
        const val INRICO_RED_ON = "com.dfl.redled.on"
        const val INRICO_GREEN_OFF = "com.dfl.greenled.off"
        const val INRICO_GREEN_ON = "com.dfl.greenled.on"
    }

    /**
     * True while another user holds the floor. It is cleared on GRANTED_NONE or by the watchdog
     * after 10000 ms.
     */
    var pttBusy: Boolean = false
    /**
     * Set by setContext and by each GRANTED_OTHER notification, and read by the watchdog.
     */
    private var lastPttRequest: Long = 0;
    /**
     * Current watchdog timer, or null when the "local" preference is off or setContext has not
     * run.
     */
    private var watchdogTimer: Timer? = null


}
