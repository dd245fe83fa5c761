/*
 * Runs the user's own emergency call from start to end, and shows emergencies raised by other
 * users. An own emergency starts with an optional countdown dialog, then waits on the connection
 * state. It then either hands off to the lone worker GSM path or shows the red screen, moves audio
 * and PTT into emergency mode and posts the emergency to the gateway. While the device is not
 * synchronised, the emergency type is kept in deferred preferences and is sent again on reconnect
 * or channel change. State is shared through BehaviorSubjects that other screens observe, and
 * enable must run first because most fields are filled there and later used with non-null
 * assertions.
 */
package com.norvivex.flex.features.emergency

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Pair
import android.widget.Toast

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.emergency.base.EmergencySender
import com.norvivex.flex.features.emergency.emergency_dialog.EmergencyDialogPresenter
import com.norvivex.flex.features.emergency.model.EmergencyManager
import com.norvivex.flex.features.emergency.notification.EmergencyNotification
import com.norvivex.flex.features.emergency.presenter.EmergencyPresenter
import com.norvivex.flex.features.emergency.presenter.IEmergencyPresenter
import com.norvivex.flex.features.emergency.presenter.IIncomingInflater
import com.norvivex.flex.features.emergency.presenter.IncomingEmergencyPresenter
import com.norvivex.flex.features.emergency.view.CallEmergencyFragment
import com.norvivex.flex.features.emergency.view.EmergencyRedFragment
import com.norvivex.flex.features.emergency.view.EmergencyRedFragmentVideo
import com.norvivex.flex.features.emergency.view.IncomingEmergency
import com.norvivex.flex.features.emergency.view.IncomingEmergencyVideo
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature
import com.norvivex.flex.loneworker.mvp.model.preferences.DeferredEmergencyPreferences
import com.norvivex.flex.loneworker.mvp.model.preferences.DeferredEmergencyPreferencesImpl
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.chanel.IChannelObserver
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.notification.INotificationObserver
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.RxTracer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class EmergencyCallFeature : IFeature, INotificationObserver,
    IIncomingInflater {

    /**
     * Notification type strings matched in onServerNotificationReceived; EMERGENCY_STOP_REQUEST is
     * only sent, by endEmergency when the "naemstop" config is set.
     */
    companion object {
        private val TAG = EmergencyCallFeature::class.java.simpleName
        const val SOUND_ON = "com.norvivex.emergency.SOUND_ON"
        const val SOUND_OFF = "com.norvivex.emergency.SOUND_OFF"
        private const val EMERGENCY_STOP_REQUEST =
            "com.norvivex.emergency.EMERGENCY_STOP_REQUEST"
        const val EMERGENCY_STOP = "com.norvivex.emergency.EMERGENCY_STOP"

    }

    /**
     * Filled in enable; the methods below dereference it with !!, so calls made before enable
     * throw.
     */
    internal var userManager: UserManager? = null
    private var pttManager: PttManager? = null
    private var audioManager: NorvivexAudioManager? = null
    private var notificationManager: NorvivexNotificationManager? = null
    internal var channelManager: ChannelManager? = null
    var emergencyManager: EmergencyManager? = null
        private set

    /**
     * Read once in enable from the "local" default preference; while true, sendEmergency(type)
     * does nothing, and riseEmergencyWithCancelDialog re-reads the same preference on each call.
     */
    private var local: Boolean = false

    /**
     * Emits SOS each time an emergency ends and is completed in disable; by Rx rules, any onNext
     * after that completion is ignored.
     */
    private val onEmergencyEnd = PublishSubject.create<EmergencyEventType>()
    internal var emergencyNotification: EmergencyNotification? = null

    lateinit var emergencyDialogPresenter: EmergencyDialogPresenter
        private set
    var incomingEmergencyPresenter: IncomingEmergencyPresenter? = null
        private set
    var emergencyPresenter: IEmergencyPresenter? = null
        private set

    /**
     * Pair of (emergency active, type), starting at (false, null); sendEmergency(type) reads the
     * first value to refuse a second start, and sendNewEmergency sets it to true for the duration
     * of a GSM emergency.
     */
    private val emergencyEventSubject =
        BehaviorSubject.createDefault(Pair<Boolean, EmergencyEventType?>(false, null))

    private val gatewayHelper = GatewayHelper()
    var context: Context? = null
    private val channelObserver = ChannelObserver()

    /**
     * True while the user's own emergency is active; it is shared with EmergencyDialogPresenter
     * and blocks the full-screen incoming emergency while set.
     */
    internal val emergencyStarted = BehaviorSubject.createDefault(false)
    internal val emergencyRestarted = BehaviorSubject.createDefault(false)
    /**
     * Set by callEmergency(true) and cleared when ChannelObserver sees the current channel become
     * an emergency channel; that clearing is what unblocks PTT after the move.
     */
    private val emergencyChannelWait = BehaviorSubject.createDefault(false)

    private val incomingEmergencyStarted = BehaviorSubject.createDefault(false)

    private val lwpFeature = FeatureHelper(LoneWorkerFeature::class.java)
    internal val emergencyCallFeature = FeatureHelper(EmergencyCallFeature::class.java)
    private val featureHelperDisposer = CompositeDisposable()
    private val allowEmDisposable = CompositeDisposable()
    /**
     * Holds the connection-state watcher from sendEmergency and the one-minute volume restore
     * timer, so clearing it cancels both together.
     */
    private val emergencyDisposable = CompositeDisposable()

    internal lateinit var deferredEmergencyPreferences: DeferredEmergencyPreferences
    internal val yellowAlarmFeature = FeatureHelper(YellowAlarmFeature::class.java)
    private val indoorFeature = FeatureHelper(IndoorFeature::class.java)
    internal val featureManager = ServiceManagers.get(FeatureManager::class.java)
    internal var emergencyJournalStarted = false
    private var settings: Settings? = null
    private val connectionManager = ServiceManagers.get(ConnectionManager::class.java)
    /**
     * Lets showRedScreen open the red screen once per emergency; it also picks the offline path,
     * since a lost connection after the screen is up shows a deferred notification instead of
     * calling emergencyOffline again.
     */
    private val alreadyRedScreenOn = AtomicBoolean()
    private var drawerAction: IAction? = null


    override fun getDrawerAction(): IAction? {
        return drawerAction
    }

    /**
     * A new filter object is returned on every call.
     */
    override fun getEventsFilter(): MutableCollection<Event> = EmergencyEventsFilter()

    override fun getActions(action: Any?): MutableList<IAction>? = null

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun <T : Any?> getStatuses(type: T?): List<IStatus<T>>? = null

    @SuppressLint("SimpleDateFormat")
    override fun enable(ctx: Context) {
        Logger.d { "enable" }
        context = ctx
        userManager = ServiceManagers.get(UserManager::class.java)

        pttManager = ServiceManagers.get(PttManager::class.java)
        audioManager = ServiceManagers.get(NorvivexAudioManager::class.java)
        notificationManager = ServiceManagers.get(NorvivexNotificationManager::class.java)
        channelManager = ServiceManagers.get(ChannelManager::class.java)

        ServiceManagers.registerObserver(this)

        emergencyNotification = EmergencyNotification(ctx)
        deferredEmergencyPreferences = DeferredEmergencyPreferencesImpl(context!!)
        emergencyDialogPresenter = EmergencyDialogPresenter(emergencyStarted, deferredEmergencyPreferences)
        emergencyManager = EmergencyManager(ctx, indoorFeature)
        incomingEmergencyPresenter = IncomingEmergencyPresenter.inflateIncomingEmergency(this, context!!.resources)
        emergencyPresenter = EmergencyPresenter(deferredEmergencyPreferences, channelManager, userManager,
            pttManager, audioManager, notificationManager)

        settings = Settings(context!!)

        local = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("local", false)

        // Events are logged, then dropped unless the current user is a crisis team member; a
        // stream error resubscribes after 3 s. The rest runs on the main thread: the user's own
        // events are dropped, the presenter gets every remaining event, and only events with a
        // userId open the full-screen activity. retryWhen covers only errors raised above it.
        gatewayHelper.emergencyEvents()
                .doOnNext { data ->
                    Logger.d { "NEW_EMERGENCY event: $data" }
                }
                .filter { isAllowReceiveEmergency() }
                .retryWhen { errors -> errors.delay(3000, TimeUnit.MILLISECONDS) }
                .observeOn(AndroidSchedulers.mainThread())
                .filter { data -> isSelfEmergency(data) }
                .doOnNext { data -> incomingEmergencyPresenter!!.onNewEmergency(data) }
                .filter { data -> data.userId != null }
                .doOnNext { data -> startIncomingEmergencyActivity(data) }
                .subscribe()

        drawerAction = ActionBuilder(ctx, EmergencyCallFeature::class.java)
            .setTitle(R.string.emergency_call)
            .setIcon(R.drawable.ic_emergency_menu_inactive)
            .setNormalStateColor(R.color.navigation_drawer_inactive)
            .setPressedStateColor(R.color.navigation_drawer_active)
            .setOrder(120)
            .setFragment(FeatureUtils.newFragment(CallEmergencyFragment::class.java.name, Bundle(), false, true)).build()

        // Any config value other than true, including null, stops the incoming emergency presenter
        // whenever the current user changes.
        allowEmDisposable.add(userManager!!.currentUserObservable()
                .map { user -> user.getBooleanConfig("crisis_team_member") }
                .map { allowed -> allowed == true }
                .subscribe { allowed ->
                    if (!allowed) incomingEmergencyPresenter?.stop()
                })

        ServiceManagers.registerObserver(channelObserver)

    }

    /**
     * Read on every incoming event, so a config change takes effect without resubscribing.
     */
    private fun isAllowReceiveEmergency(): Boolean = userManager!!.currentUser.getBooleanConfig("crisis_team_member")

    /**
     * endEmergencyInner runs only if an own emergency is active, after observers are removed. The
     * subjects are then completed, so their later emissions are ignored. dispose, unlike clear,
     * makes allowEmDisposable dispose anything added to it afterwards, including ChannelObserver
     * timers and a second enable's subscription.
     */
    override fun disable() {
        Logger.d { "disable" }

        ServiceManagers.unregisterObserver(channelObserver)
        
        gatewayHelper.pause()
        emergencyDisposable.clear()
        emergencyDialogPresenter.stop()
        emergencyNotification?.deleteAll()
        incomingEmergencyPresenter?.stop()
        featureHelperDisposer.clear()
        allowEmDisposable.dispose()
        ServiceManagers.unregisterObserver(this)
        if (emergencyStarted.value) {
            endEmergencyInner(true)
        }
        emergencyDisposable.clear()
        deferredEmergencyPreferences.clearDeferredEmergencyType()
        emergencyChannelWait.onNext(false)
        onEmergencyEnd.onNext(EmergencyEventType.SOS)
        onEmergencyEnd.onComplete()
        emergencyEventSubject.onNext(Pair(false, null))
        emergencyEventSubject.onComplete()
        emergencyStarted.onNext(false)
    }

    override fun requestEnable(context : Context): Boolean {
        return true
    }

    /**
     * Returns true for events that have no userId or come from another user, and false only for
     * the current user's own event; for example, current id 7 and event userId 7 gives false.
     */
    private fun isSelfEmergency(data: EmergencyEventData): Boolean {
        Logger.d { "isSelfEmergency " + (userManager!!.currentUser.id != data.userId) }
        return !(data.userId != null && userManager!!.currentUser.id == data.userId)
    }

    /**
     * Only a true value acts, by removing the voice and video emergency notifications; false is
     * just recorded.
     */
    fun setEmergencyJournalStarted(emergencyJournalStarted: Boolean) {
        Logger.d { "EMERGENCY_JOURNAL_STATE $emergencyJournalStarted" }
        this.emergencyJournalStarted = emergencyJournalStarted

        if (emergencyJournalStarted) {
            if (emergencyNotification != null) {
                emergencyNotification!!.deleteEmergency()
                emergencyNotification!!.deleteVideoEmergency()
            }
        }
    }

    /**
     * The countdown length comes from "emergency_warning_time", with 5 as the default. With a
     * value of 3, the dialog counts 3 and then calls sendEmergency(SOS); with 0 or less, the
     * emergency is sent at once.
     */
    fun riseEmergencyWithCancelDialog() {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("local", false)) return
        Logger.d {"riseEmergencyWithCancelDialog"}
        val delay = userManager!!.currentUser.getIntConfig("emergency_warning_time", 5)
        if (delay > 0) {
            emergencyDialogPresenter.start(R.string.emergency_delay_message, delay.toLong(),
                    { sendEmergency(EmergencyEventType.SOS) }
                    , 100)
        } else { sendEmergency(EmergencyEventType.SOS)}
    }

    /**
     * Does nothing when local mode is on or enable has not set a context; while an emergency is
     * marked active it only shows a toast, so a second tap cannot start a second one.
     */
    fun sendEmergency(type: EmergencyEventType) {
        Logger.d {"sendEmergency type=$type local=$local context=$context"}
        if (!local && context != null) {
            if (emergencyEventSubject.value.first == true) {
                Toast.makeText(context, R.string.emergency_is_started, Toast.LENGTH_SHORT).show()
            } else {
                gatewayHelper.getUserPropertiesAndSendEmergency(type)
            }
        }
    }

    /**
     * The GSM branch reacts only to the first connection state, because of take(1), and clears the
     * deferred type, so it is never resent. The other branch marks the emergency started, stores
     * the type, and reacts to every change of the synchronised flag while a deferred type exists;
     * for example, false then true runs the offline path and then the online path. Clearing
     * emergencyDisposable first keeps a single watcher.
     */
    fun sendEmergency(type: EmergencyEventType, userProperties: LwpUserProperties?) {
        val lwpEmergencyGsmCall = isLwpEmergencyGsmCall(userProperties, type)
        Logger.d {"sendEmergency type=$type lwpEmergencyGsmCall=$lwpEmergencyGsmCall"}
        if (lwpEmergencyGsmCall){
            userManager!!.currentUser.isEmergency = true
            deferredEmergencyPreferences.clearDeferredEmergencyType()
            lwpFeature.use{
                if (it.lweRequestEnded == false){
                    it.refreshQuestionnaire()
                }
            }
            emergencyDisposable.clear()
            emergencyDisposable.add(connectionManager!!
                .getConnectionStateObservable()
                .map { it.state == IConnectionState.State.Synchronised }
                .distinctUntilChanged()
                .take(1)
                .subscribe(
                         {
                             sendEmergencyGivenConnectionState(it, type, userProperties)
                         },
                         { t ->
                             Logger.e { "sendEmergency error: $t" }
                         }
                )
            )
        } else {
            userManager!!.currentUser.isEmergency = true
            emergencyRestarted.onNext(false)
            alreadyRedScreenOn.set(false)
            emergencyStarted.onNext(true)
            deferredEmergencyPreferences.setDeferredEmergencyType(type)
            lwpFeature.use{
                if (it.lweRequestEnded == false){
                    it.refreshQuestionnaire()
                }
            }
            emergencyDisposable.clear()
            emergencyDisposable.add(connectionManager!!
                    .getConnectionStateObservable()
                    .filter { deferredEmergencyPreferences.deferredEmergencyType != null }
                    .map { it.state == IConnectionState.State.Synchronised }
                    .distinctUntilChanged()
                    .subscribe(
                            {
                                // Uses the stored deferred type rather than the argument, so a
                                // type stored later replaces the one this call started with.
                                sendEmergencyGivenConnectionState(it,
                                        deferredEmergencyPreferences.deferredEmergencyType!!, userProperties)
                            },
                            { t ->
                                Logger.e { "sendEmergency error: $t" }
                            }
                    )
            )
        }
    }

    // Lone worker properties request a GSM call for this emergency type
    private fun isLwpEmergencyGsmCall(userProperties: LwpUserProperties?, type: EmergencyEventType): Boolean =
        userProperties != null && userProperties.isPanicCallEnabled(type)

    /**
     * Connected with GSM properties starts the complex online emergency; connected otherwise shows
     * the emergency UI. When not connected, the first time goes through
     * gatewayHelper.emergencyOffline; once the red screen is up, only the deferred notification is
     * shown.
     */
    private fun sendEmergencyGivenConnectionState(connected: Boolean, type: EmergencyEventType, userProperties: LwpUserProperties?){
        Logger.d {"sendEmergency connected=$connected type=$type"}
        if (connected) {
            Logger.d {"sendEmergency2 type=$type userProperties=$userProperties"}
            if (isLwpEmergencyGsmCall(userProperties, type)) {
                emergencyManager?.startComplexEmergencyOnline(type, userProperties)
            } else {
                prepareEmergencyUiAndSendEmergency(connected, type)
            }
        } else if (alreadyRedScreenOn.get()){
            showDeferredEmergencyNotification(type)
        } else {
            gatewayHelper.emergencyOffline(type)
        }
    }


    /**
     * The gateway post and CallReq are sent only when the current channel is not already an
     * emergency channel, and in that case type must be non-null. Voice mode is set again inside an
     * emergency channel only when notTimeoutFinishedOrZero allows it.
     */
    private fun prepareEmergencyUiAndSendEmergency(connected: Boolean, type: EmergencyEventType?){
        showRedScreen()
        hideDeferredEmergencyNotification(type)
        val currentChannel = channelManager!!.currentChannel
        Logger.d {"prepareEmergencyUi isEmergency=${currentChannel.isEmergency} restarted=${emergencyRestarted.value}"}
        if (!currentChannel.isEmergency) {
            gatewayHelper.emergency(type!!, connected)
            sendCallRequestMessage()
        }
        if (!currentChannel.isEmergency || notTimeoutFinishedOrZero()) {
            setEmergencyChannelVoice()
        }
        callEmergency(true)
    }

    /**
     * Only SOS uses the plain deferred notification; every other type, including null, uses the
     * lone worker one.
     */
    fun showDeferredEmergencyNotification(type: EmergencyEventType?){
        Logger.d {"showDeferredEmergencyNotification type=$type"}
        if (type == EmergencyEventType.SOS) {
            emergencyNotification!!.showDeferredEmergencyNotification(context!!, EmergencyEventData())
        } else {
            emergencyNotification!!.showLwpDeferredEmergencyNotification(context!!, EmergencyEventData(type))
        }
    }

    private fun hideDeferredEmergencyNotification(type: EmergencyEventType?){
        Logger.d {"hideDeferredEmergencyNotification type=$type"}
        if (type == EmergencyEventType.SOS) {
            emergencyNotification!!.deleteDeferredEmergency()
        } else {
            emergencyNotification!!.deleteLwpDeferredEmergency()
        }
    }

    /**
     * Marks the emergency active, then completes it on the sender's first emission: the manager is
     * stopped, started is set to false, the event pair takes the returned type and pending
     * watchers are cleared. Errors are only logged. The caller owns the returned Disposable, and
     * type must be non-null.
     */
    fun sendNewEmergency(type: EmergencyEventType?, sender: EmergencySender):Disposable{
        emergencyEventSubject.onNext(Pair(true, type))

        val completeGsmEmergency = { eventType:EmergencyEventType ->
            emergencyManager?.stopEmergency()
            emergencyStarted.onNext(false)
            emergencyEventSubject.onNext(Pair(false, eventType))
            emergencyDisposable.clear()
        }

        return sender.sendEmergency(type!!)
            .take(1)
            .compose(RxTracer.log(TAG, "sendNewEmergency sender=${sender.javaClass.simpleName}"))
            .subscribe(
                {
                    completeGsmEmergency(it)
                    lwpFeature.use{
                        it.refreshQuestionnaire()
                    }
                    lwpFeature.use{
                        it.requestLwp()
                    }
                },
                { t -> Logger.e { "sendNewEmergency error: $t" } })
    }

    /**
     * True only when the user has video emergency enabled and the current channel is not a bridge,
     * so the same user gets audio handling on bridge channels.
     */
    val isVideoEmergency: Boolean
        get() {
            if (userManager!!.currentUser.isVideoEmergency) {
                if (!channelManager!!.currentChannel.isBridge) {
                    return true
                }
            }
            return false
        }

    /**
     * With "naemstop" set, only a stop request is broadcast as a single zero byte, and nothing
     * ends locally. Local state ends through endEmergencyInner, for example when an EMERGENCY_STOP
     * notification arrives.
     */
    fun endEmergency() {
        Logger.d {"endEmergency"}
        val user: User? = userManager!!.currentUser
        user?.let {
            if (it.getBooleanConfig("naemstop")) {
                Logger.d {"endEmergency-naemstop"}
                notificationManager!!.sendNotificationAll(EMERGENCY_STOP_REQUEST, byteArrayOf(0))
                return
            }
        }
        finishRedScreen()
        endEmergencyInner(true)
    }

    /**
     * Clearing emergencyDisposable and the deferred type stops the pending resends from
     * sendEmergency and ChannelObserver. clearDeferredEmergencyType also removes both deferred
     * notifications before audio, PTT and channel are restored in endEmergency(move).
     */
    fun endEmergencyInner(move:Boolean) {
        Logger.d {"endEmergencyInner moveToUsual=$move"}
        finishRedScreen()
        emergencyStarted.onNext(false)
        userManager!!.currentUser.isEmergency = false
        emergencyRestarted.onNext(false)
        alreadyRedScreenOn.set(false)
        emergencyDisposable.clear()
        deferredEmergencyPreferences.clearDeferredEmergencyType()
        clearDeferredEmergencyType()
        endEmergency(move)
        lwpFeature.use{
            it.finishQuestionnaire()
            it.refreshQuestionnaire()
        }
        lwpFeature.use{
            it.requestLwp()
        }
    }

    /**
     * Resets flags, subjects and deferred state like endEmergencyInner, but leaves the red screen,
     * audio, PTT, channel and the user's isEmergency flag unchanged.
     */
    fun completeOutsideEmergency(){
        emergencyStarted.onNext(false)
        onEmergencyEnd.onNext(EmergencyEventType.SOS)
        emergencyEventSubject.onNext(Pair(false, null))
        emergencyDisposable.clear()
        deferredEmergencyPreferences.clearDeferredEmergencyType()
        clearDeferredEmergencyType()
    }

    /**
     * Bridge channels get no call request; any exception is logged and swallowed, so callers go on
     * with the UI steps.
     */
    private fun sendCallRequestMessage() {
        Logger.d {"sendCallRequestMessage"}
        try {
            val currentChannel = channelManager!!.currentChannel
            if (!currentChannel.isBridge) {
                val callReq =NorvivexProto.CallReq.newBuilder().setCalledSession(0)
                connectionManager!!.sendTcpMessage(NorvivexProtocol.MessageType.CallReq, callReq)
            }

        } catch (e: Exception) {
            Logger.e {"sendCallRequestMessage error: $e"}
        }
    }

    /**
     * Restores volume and unblocks and releases PTT whatever move is. When move is true and the
     * channel is not a bridge, it joins the user's available channel if one is returned.
     * callEmergency(false) leaves emergencyChannelWait as it is.
     */
    fun endEmergency(move:Boolean) {
        Logger.d {"endEmergency backToMainChannel $move"}
        emergencyDialogPresenter.stopTimer()
        onEmergencyEnd.onNext(EmergencyEventType.SOS)
        emergencyEventSubject.onNext(Pair(false, null))
        lwpFeature.use{
            it.lweRequestEnded = true
        }
        audioManager?.run {
            setRecording(false)
            restoreVolumeLevel()
        }
        pttManager?.run {
            setPttBlocked(false)
            requestPtt(false, -1)
        }
        if (move) {
            val currentChannel = channelManager!!.currentChannel
            if (!currentChannel.isBridge) {
                val channelOwn = channelManager?.getAvailChannelForCurrentUser(true)

                channelOwn?.let {
                    channelManager!!.joinChannel(it.id)
                }
            }
        }
        callEmergency(false)
        emergencyManager?.stopEmergency()
    }

    /**
     * Sound is skipped when "mt_em_ntf" is set or there is no audio manager; the same event sound
     * id starts and stops the alarm.
     */
    private fun handleAlarmSound(start: Boolean) {
        if (audioManager != null) {
            if (!userManager!!.currentUser.getBooleanConfig("mt_em_ntf")) {
                if (start) {
                    audioManager!!.playEventSound(10, true, true)
                } else {
                    audioManager!!.stopEventSound(10)
                }
            }
        }
    }

    /**
     * Both overloads dispatch the same way; any other type, including EMERGENCY_STOP_REQUEST, is
     * ignored here.
     */
    override fun onServerNotificationReceived(type: String, config: HashMap<String, String>, actor: User) {
        when (type) {
            SOUND_ON -> handleAlarmSound(true)
            SOUND_OFF -> handleAlarmSound(false)
            EMERGENCY_STOP -> endEmergencyInner(true)
        }
    }

    override fun onServerNotificationReceived(type: String, data: ByteArray, actor: User) {
        when (type) {
            SOUND_ON -> handleAlarmSound(true)
            SOUND_OFF -> handleAlarmSound(false)
            EMERGENCY_STOP -> endEmergencyInner(true)
        }
    }

    /**
     * Only true sets the channel wait flag; false just marks the emergency as no longer started.
     */
    private fun callEmergency(enable: Boolean) {
        Logger.d {"callEmergency enable=$enable deferred=${deferredEmergencyPreferences.deferredEmergencyType}"}
        if (enable) emergencyChannelWait.onNext(true)
        emergencyStarted.onNext(enable)
    }

    /**
     * BehaviorSubjects replay their latest value, so a new subscriber gets the current state at
     * once.
     */
    val isEmergencyStarted: Observable<Boolean>
        get() = emergencyStarted

    val isEmergencyRestarted: Observable<Boolean>
        get() = emergencyRestarted


    val isIncomingEmergencyStarted: Observable<Boolean>
        get() = incomingEmergencyStarted

    fun setIncomingEmergencyStarted(incomingEmergencyStarted: Boolean) {
        this.incomingEmergencyStarted.onNext(incomingEmergencyStarted)
    }

    fun getEmergencyEventsObservable(): Observable<Pair<Boolean, EmergencyEventType?>> = emergencyEventSubject

    /**
     * Fetches the managers afresh from ServiceManagers instead of using the feature's fields, so
     * it works even if those fields are null.
     */
    inner class ChannelObserver : IChannelObserver {
        var lastChannel: Channel? = null
        val feature get() = this@EmergencyCallFeature

        override fun onCurrentChannelUpdate() {
            val userManager = ServiceManagers.get(UserManager::class.java)
            val channelManager = ServiceManagers.get(ChannelManager::class.java)
            if (userManager != null && channelManager != null) {
                val currentUser = userManager.currentUser
                val userChannel = currentUser.channel
                val currentChannel = channelManager.currentChannel

                // Acts only when both channels are known and the current channel object differs by
                // reference from the last one seen; an equal but new Channel object still counts
                // as a change.
                if (userChannel != null && currentChannel != null && currentChannel !== lastChannel) {
                    lastChannel = currentChannel
                    Logger.d {"onCurrentChannelUpdate user: ${currentUser.id} ${currentUser.name} user_ch: ${userChannel.id} cur_ch: ${currentChannel.id}"}
                    if (emergencyStarted.value) {
                        // The user belongs to an emergency channel but sits in a usual one: if a
                        // deferred emergency exists, it is posted again as connected, and the
                        // voice setup is applied unless PTT was shown last.
                        if (userChannel.isEmergency && !currentChannel.isEmergency) {
                            Logger.d {"onCurrentChannelUpdate userCh Emergency curCh Usual, userCh=${userChannel.id} curCh=${currentChannel.id}"}
                            if (deferredEmergencyPreferences.deferredEmergencyType!=null) {
                                emergencyManager!!.stopEmergency()
                                gatewayHelper.emergency(deferredEmergencyPreferences.deferredEmergencyType!!, true)
                                sendCallRequestMessage()
                                if (!emergencyPresenter!!.isPttShownLast) {
                                    setEmergencyChannelVoice()
                                }
                            }
                        } else if (currentChannel.isEmergency) {
                            Logger.d {"onCurrentChannelUpdate finishEmergencyChannel"}
                            emergencyChannelWait.onNext(false)
                        } else {
                            Logger.d {"onCurrentChannelUpdate showRedScreen"}
                            showRedScreen()
                        }
                    } else if (!userChannel.isEmergency && currentChannel.isEmergency) {
                        // Not in an own emergency, but moved into an emergency channel: this
                        // finishes the move that callEmergency(true) waited for, and PTT is
                        // unblocked after a 10 ms timer.
                        val channelWait = emergencyChannelWait.value
                        if (channelWait) {
                            Logger.d {"onCurrentChannelUpdate allowEmergencyChannel"}
                            emergencyChannelWait.onNext(false)

                            allowEmDisposable.add(Observable.timer(10, TimeUnit.MILLISECONDS)
                                    .subscribe {
                                        pttManager!!.setPttBlocked(false)
                                    })

                        }

                    }
                    // A deferred emergency is sent again shortly after the channel change
                    if (deferredEmergencyPreferences.deferredEmergencyType != null){
                        Logger.d {"onCurrentChannelUpdate channelReceived emergencyAfterChange"}
                        allowEmDisposable.add(Observable.timer(2, TimeUnit.SECONDS)
                                .subscribe{
                                    // Passing null properties sends it through the non-GSM branch
                                    // of sendEmergency, whatever branch the first attempt took.
                                    deferredEmergencyPreferences.deferredEmergencyType?.let { sendEmergency(it, null) }
                                })
                    }

                }
            }
        }

        override fun onChannelAdd(c: Channel) {

        }

        override fun onChannelRemove(c: Channel) {
            Logger.d {"onChannelRemove $c"}

        }

        override fun onChannelUpdate(c: Channel) {

        }

        override fun onListUpdated() {

        }
    }

    /**
     * PTT is released and blocked for the emergency. For non-video emergencies, recording starts
     * and the volume is raised for one minute; clearing emergencyDisposable cancels that restore,
     * which endEmergency then does directly.
     */
    private fun setEmergencyChannelVoice() {
        Logger.d {"setEmergencyChannelVoice"}
        pttManager?.requestPtt(false, -1)
        pttManager?.setPttBlocked(true)
        if (audioManager != null && !isVideoEmergency){
            audioManager!!.setRecording(true)
            audioManager!!.setEmergencyVolumeLevel()
            emergencyDisposable.add(Observable.timer(1, TimeUnit.MINUTES)
                    .subscribe { audioManager!!.restoreVolumeLevel() })
        }
    }

    /**
     * Clears the stored type and removes both kinds of deferred notification, since the type it
     * was shown for is no longer known.
     */
    fun clearDeferredEmergencyType(){
        Logger.d {"clearDeferredEmergencyType"}
        deferredEmergencyPreferences.clearDeferredEmergencyType()
        emergencyNotification?.deleteDeferredEmergency()
        emergencyNotification?.deleteLwpDeferredEmergency()
    }

    /**
     * compareAndSet makes repeated calls show the screen only once until the flag is reset; video
     * or voice is chosen at the time it is shown.
     */
    private fun showRedScreen(){
        Logger.d {"showRedScreen isShown=${alreadyRedScreenOn.get()}"}
        if (alreadyRedScreenOn.compareAndSet(false, true)){
            if (isVideoEmergency) {
                EmergencyRedFragmentVideo.showEmergencyScreen()
            } else {
                EmergencyRedFragment.showEmergencyScreen()
            }
        }
    }

    /**
     * Closes both kinds of screen because which one was shown is not recorded.
     */
    private fun finishRedScreen(){
        Logger.d {"finishRedScreen"}
        alreadyRedScreenOn.set(false)
        EmergencyRedFragmentVideo.finishEmergencyScreen()
        EmergencyRedFragment.finishEmergencyScreen()
    }

    /**
     * True unless PTT was shown last, in which case it is true only if the PTT timeout is 0 or
     * less or the emergency is video. For example, shown last with timeout 5 on a voice emergency
     * gives false.
     */
    private fun notTimeoutFinishedOrZero(): Boolean =
        if (emergencyPresenter!!.isPttShownLast) {
            emergencyPresenter!!.pttTimeout() <= 0 || isVideoEmergency
        } else true


    /**
     * Needs enable to have set settings and context, the full-screen setting to be on, and no own
     * emergency active; otherwise the event reaches only the presenter.
     */
    override fun startIncomingEmergencyActivity(eventData: EmergencyEventData) {
        if (settings != null && context != null) {
            if (settings!!.isFullscreenEmergencyEnabled()) {
                if (!emergencyStarted.value) {
                    startActivity(eventData)
                    incomingEmergencyStarted.onNext(true)
                }
            }
        }
    }

    /**
     * userId is non-null here because the event pipeline filters out events without one. The video
     * screen is used only when the sender is known and both the sender and the current user
     * qualify for video emergency.
     */
    private fun startActivity(eventData: EmergencyEventData) {
        val user = userManager!!.getUser(eventData.userId!!)
        if (user != null && user.isVideoEmergency && isVideoEmergency) {
            IncomingEmergencyVideo.showScreen(context!!)
        } else {
            IncomingEmergency.showScreen(context)
        }
    }
}
