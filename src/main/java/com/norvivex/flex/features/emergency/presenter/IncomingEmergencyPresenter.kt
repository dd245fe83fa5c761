/*
 * Keeps the list of active emergency events for the current user and pushes them to the
 * incoming-emergency screen. onNewEmergency adds active events, sends UserState mute messages,
 * ends any individual call and, for crisis-team members, opens the screen. Channel callbacks and a
 * 3-second timer prune events whose emergency channel is gone through
 * releaseEmergencyNotInChannelList. updateEmergencyInformation feeds three BehaviorSubjects, which
 * bindView relays to the view on the main thread, and the finished flag also switches the
 * emergency sound and volume set up in init. stop unregisters the channel observer and cancels the
 * pending timer.
 */
package com.norvivex.flex.features.emergency.presenter

import android.content.res.Resources
import android.util.Log

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.R
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.view.IIncomingEmergency
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.chanel.ChannelObserver
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.Presenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The inflater opens the incoming-emergency activity, and the resources supply the template for
 * the "more" text.
 */
class IncomingEmergencyPresenter(val inflater: IIncomingInflater, val resources: Resources) : Presenter() {

    /**
     * Set to true only after a muted caller's negated id has been sent; finishMuteEm sends the
     * follow-up only while this is true and then clears it, so the follow-up goes out once.
     */
    private var isMuteAgain: Boolean = false
    /**
     * Holds the user whose mute was last sent, so finishMuteEm() answers for that user alone.
     */
    private var userId: Int? = null
    /**
     * Events in arrival order, and index 0 is the one shown; copy-on-write iteration lets the
     * loops here run over a snapshot while the list is replaced.
     */
    val emergencyEvents: CopyOnWriteArrayList<EmergencyEventData> = CopyOnWriteArrayList()
    /**
     * Starts as true, meaning no emergency, so a view that binds before any event sees the
     * finished state.
     */
    val emergencyFinish = BehaviorSubject.createDefault<Boolean>(true)
    val event = BehaviorSubject.create<EmergencyEventData>()
    val moreUsers = BehaviorSubject.create<String>()
    /**
     * Scratch list reused by releaseEmergencyNotInChannelList, which clears it before each use.
     */
    val buffer: ArrayList<EmergencyEventData> = ArrayList()
    /**
     * Ids of bridge channels last seen as emergency, so that a bridge turning non-emergency prunes
     * the event list once, and only if it was seen as emergency before.
     */
    private var lastBridgeEmergencyChannelId = CopyOnWriteArrayList<Int>()
    val emFeature = FeatureHelper(EmergencyCallFeature::class.java)

    private val compositeDisposable = CompositeDisposable()

    private val channelObserver = object : ChannelObserver() {

        override fun onChannelRemove(channel: Channel) {
            Log.d(TAG, "onChannelRemove() called with: channel = [$channel]")
            // Removing a non-emergency channel cannot drop an event, so no prune is needed.
            if(!channel.isEmergency)
                return
            releaseEmergencyNotInChannelList()
        }

        override fun onChannelUpdate(c: Channel?) {
            if( c?.isBridge == true && c?.isEmergency == true   ){
                if(!lastBridgeEmergencyChannelId.contains(c.id)) lastBridgeEmergencyChannelId.add(c.id!!)
            }
            if( c?.isBridge == true && c?.isEmergency == false   ){
                if(lastBridgeEmergencyChannelId.contains(c.id)) {
                    lastBridgeEmergencyChannelId.remove(c.id!!)
                    releaseEmergencyNotInChannelList()
                }
            }
        }

        override fun onCurrentChannelUpdate() {
            val userManager: UserManager? = ServiceManagers.get(UserManager::class.java)
            val currentUser = userManager?.currentUser?: User()
            val channel = currentUser.channel?: Channel()
            val channelManager: ChannelManager? = ServiceManagers.get(ChannelManager::class.java)
            val curChannel = channelManager?.currentChannel?: Channel()
            Log.d(TAG, "onCurrentChannelUpdate() called with: userChannel=[${channel.name}] channel = [${curChannel.name}]")
            // current channel is a non-bridge emergency channel that differs from the user's own channel
            if(curChannel.isEmergency && !curChannel.isBridge  && channel != curChannel) {
                // A null config counts as not being a crisis team member, and the screen reopens
                // only while an event is still stored.
                val crisisTeamMember = currentUser.getBooleanConfig("crisis_team_member")
                if(crisisTeamMember == true) {
                    if(emergencyEvents.isNotEmpty())
                        inflater.startIncomingEmergencyActivity(emergencyEvents[0])
                }
            }
        }
    }

    init {
        ServiceManagers.registerObserver(channelObserver)
        val manager: NorvivexAudioManager? = ServiceManagers.get(NorvivexAudioManager::class.java)
        // With distinctUntilChanged, only a change of the flag acts. Because the default is true,
        // the first value restores the volume and stops sound 11. A change to false raises the
        // volume and loops sound 11.
        emergencyFinish.compose(bindToLifecycle()).distinctUntilChanged()
                .doOnNext {isFinish ->
                    if(isFinish) {
                        manager?.restoreVolumeLevel()
                        manager?.stopEventSound(11)
                    } else {
                        manager?.setEmergencyVolumeLevel()
                        manager?.playEventSound(11, true, true)
                        // Clearing first cancels any earlier timer, so only one 3-second prune is
                        // pending at a time.
                        compositeDisposable.clear()
                        compositeDisposable.add(Observable.just(0).delay(3, TimeUnit.SECONDS).subscribe{
                            releaseEmergencyNotInChannelList()
                            manager?.stopEventSound(11)
                        })
                    }
                }.doOnDispose { manager?.stopEventSound(11) }
                .doOnTerminate { manager?.stopEventSound(11) }.subscribe()
    }

    override fun stop() {
        super.stop()
        ServiceManagers.unregisterObserver(channelObserver)
        compositeDisposable.clear()
    }

    /**
     * Inactive events only stop sound 10 and leave the list as it is; they are removed later, when
     * pruning no longer finds their channel. The mute messages and the call end are sent for every
     * active event, whether or not the user is on the crisis team.
     */
    fun onNewEmergency(emergencyEventData: EmergencyEventData) {
        val manager: UserManager? = ServiceManagers.get(UserManager::class.java)
        val userState = manager?.currentUser

        if (emergencyEventData.active == true) {
            val isCrisisTeamMember = userState?.getBooleanConfig("crisis_team_member")
            if (userState != null && isCrisisTeamMember == true) {
                emergencyEvents.add(emergencyEventData)
                updateEmergencyInformation()
                inflater.startIncomingEmergencyActivity(emergencyEventData)
            }
            val eventUserId = emergencyEventData.userId
            val userManager: UserManager? = ServiceManagers.get(UserManager::class.java)
            // A missing event user id is looked up as -1, and a user that is not found falls back
            // to a new User().
            val user = userManager?.getUser(eventUserId ?: -1)?: User()
            val channel = user.channel?: Channel()

            // muted caller: send the negated id now, finishMuteEm() sends the plain id later
            if (user.isMuted) {
                userId = eventUserId
                // The id is sent negated minus one, for example user 5 becomes -6; with no id, -1
                // is sent.
                NorvivexProto.UserState.newBuilder().addMuteUsers(userId?.let { -it.toLong() - 1 } ?: -1L).let {
                    val conManager: ConnectionManager? = ServiceManagers.get(ConnectionManager::class.java)
                    conManager?.sendTcpMessage(NorvivexProtocol.MessageType.UserState, it)
                }
                isMuteAgain = true
            }
            if (channel.isEmergency) {
                Log.i(TAG, "onNewEmergency recv. seq= SET LISTENING")
                NorvivexProto.UserState.newBuilder()
                        .addMuteChannels((-channel.id!! - 1).toLong()).let {
                            val conManager: ConnectionManager? = ServiceManagers.get(ConnectionManager::class.java)
                            conManager?.sendTcpMessage(NorvivexProtocol.MessageType.UserState, it)
                        }
            }
            //stop private call
            FeatureHelper(IndividualCallFeature::class.java).use { icf -> icf.manager.sendCallEnd() }
        }else {
            ServiceManagers.get(NorvivexAudioManager::class.java)?.stopEventSound(10)
        }

    }

    /**
     * Keeps only the events whose userId equals the emergencyUserId of an emergency channel in the
     * current channel list. For example, with events for users 4 and 7 and a single emergency
     * channel for user 7, only the event for user 7 remains. If there is no ChannelManager, every
     * event is dropped.
     */
    internal fun releaseEmergencyNotInChannelList() {
        val manager: ChannelManager? = ServiceManagers.get(ChannelManager::class.java)
        val chanels = manager?.channels
        buffer.clear()
        chanels?.forEach { channel ->
            if (channel.isEmergency) {
                emergencyEvents.forEach { it ->
                    if (channel.emergencyUserId != null && it.userId == channel.emergencyUserId) {
                        buffer.add(it)
                    }
                }
            }
        }
        emergencyEvents.clear()
        emergencyEvents.addAll(buffer)
        updateEmergencyInformation()
    }

    /**
     * The finished flag is always emitted last, so the view receives the new event and names
     * before learning whether the emergency ended. An empty list also sends the unmute follow-up
     * through finishMuteEm.
     */
    private fun updateEmergencyInformation() {
        val isEmpty = emergencyEvents.isEmpty()
        try {
            if(!isEmpty) {
                event.onNext(emergencyEvents[0])
                moreUsers.onNext(buildMoreString())
            }else finishMuteEm()

        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
        emergencyFinish.onNext(isEmpty)
    }

    /**
     * BehaviorSubjects replay their latest value, so the view gets the current state as soon as it
     * binds, and each subscription ends with the view's lifecycle.
     */
    fun bindView(view: IIncomingEmergency) {
        Log.i(TAG, "=>bindView")
        emergencyFinish.compose(bindToViewLifecycle(view)).observeOn(AndroidSchedulers.mainThread())
                .doOnNext { view.onEmergencyFinish(it) }.subscribe()
        event.compose(bindToViewLifecycle(view)).observeOn(AndroidSchedulers.mainThread())
                .doOnNext { view.setEvent(it) }.subscribe()
        moreUsers.compose(bindToViewLifecycle(view)).observeOn(AndroidSchedulers.mainThread())
                .doOnNext { view.setMoreUsers(it) }.subscribe()
        emFeature.use { feature -> feature.setIncomingEmergencyStarted(true) }
    }

    override fun unbindView(view: Any) {
        super.unbindView(view)
        // Clears the started flag that bindView set, so the feature knows the screen is gone.
        emFeature.use { feature -> feature.setIncomingEmergencyStarted(false) }
        Log.i(TAG, "<=unbindView")
    }

    companion object {
        val TAG = IncomingEmergencyPresenter::class.java.simpleName

        /** The presenter of the incoming-emergency screens, opened through the given inflater. */
        fun inflateIncomingEmergency(inflater: IIncomingInflater, resources: Resources) =
                IncomingEmergencyPresenter(inflater, resources)
    }

    /**
     * Names at most the first three users, joined by ", ", then adds the count of the rest through
     * the emergency_more template. For example, five events give three names plus the template
     * formatted with 2, while two events give two names and no suffix. A user that is not found
     * still gets a separator but no name.
     */
    private fun buildMoreString(): String {
        var index = 0
        val builder = StringBuilder()
        for (data in emergencyEvents) {
            val manager: UserManager? = ServiceManagers.get(UserManager::class.java)
            val user = manager?.getUser(data.userId ?: -1)
            if (index != 0) builder.append(", ")
            user?.let { builder.append(user.name) }
            ++index
            if (index >= 3) break
        }
        // The count can be zero or negative, and then no suffix is added.
        val emCount = emergencyEvents.size - 3
        if (emCount > 0) {
            builder.append(String.format(Locale.ENGLISH, resources.getString(R.string.emergency_more), emCount))
        }
        return builder.toString()
    }

     /**
      * Sends the plain id of the user muted in onNewEmergency, for example 5 where -6 was sent
      * before, or -1 if no id was stored.
      */
     fun finishMuteEm() {
        if (isMuteAgain) {
            NorvivexProto.UserState.newBuilder().addMuteUsers( userId?. toLong() ?: -1).let {
                val conManager: ConnectionManager? = ServiceManagers.get(ConnectionManager::class.java)
                conManager?.sendTcpMessage(NorvivexProtocol.MessageType.UserState, it)
            }
            isMuteAgain = false
        }
    }
}
