/*
 * Turns channel-manager and connection callbacks into Rx streams for a channel list screen.
 * Lifecycle start and stop register and unregister the view model and its two inner observers with
 * ServiceManagers. While they are registered, ServiceObserver pushes updates, adds, removes and
 * full-list refreshes into one ChannelAction subject, and ChannelConnectionObserver pushes a clear
 * when the connection is lost. The view model itself emits the full list on the separate channels
 * subject once the connection is Synchronised. Channel and zone selections are held in
 * BehaviorSubjects, so late subscribers get the last value, and the zone subscription lives until
 * onCleared.
 */
package com.norvivex.flex.features.channel_list.channels_view

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.norvivex.flex.Settings
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.channel_list.ChannelAction
import com.norvivex.flex.features.channel_list.ChannelRemove
import com.norvivex.flex.features.channel_list.ChannelUpdate
import com.norvivex.flex.features.channel_list.ChannelsClear
import com.norvivex.flex.features.channel_list.ChannelsListUpdate
import com.norvivex.flex.features.channel_list.CloseOnJoinChannel
import com.norvivex.flex.features.channel_list.SelectChannel
import com.norvivex.flex.features.channel_list.SelectZone
import com.norvivex.flex.features.channel_list.zones_view.ZonesDialog
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.chanel.IChannelObserver
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.setAdd
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

internal class ChannelListVewModel(app: Application) : AndroidViewModel(app), LifecycleObserver,
    IConnectionObserver {

    /**
     * Null when no ChannelManager is registered; every use falls back to an empty list or does
     * nothing.
     */
    private val channelManager: ChannelManager? = ServiceManagers[ChannelManager::class.java]

    val channelActionObservable: Observable<ChannelAction>
    val channelSelections: Observable<SelectChannel>
    /**
     * A PublishSubject, so subscribers only get lists emitted after they subscribe; unlike
     * channelActionObservable, nothing is replayed.
     */
    val channels: PublishSubject<List<Channel>>

    private val userManager: UserManager? = ServiceManagers[UserManager::class.java]
    /**
     * Fed by joinChannel and both inner observers; events sent while nobody subscribes are lost,
     * which is why channelActionObservable prepends a snapshot.
     */
    private val channelAction = PublishSubject.create<ChannelAction>()
    private val serviceObserver = ServiceObserver()
    private val connectionObserver = ChannelConnectionObserver()
    private val featureStateMgr = ServiceManagers[FeatureManager::class.java]

    private val settings = Settings(app.applicationContext)

    private val disposer = CompositeDisposable()

    private val zoneSelectionSubject = BehaviorSubject.create<SelectZone>()
    /**
     * SerialDisposable disposes the previous subscription whenever a new one is set; adding it to
     * disposer ends the last one in onCleared.
     */
    private val zoneSubscription = SerialDisposable().also { disposer.add(it) }

    init {
        // Starts with SelectChannel(null), meaning no selection. It is exposed as Observable, so
        // joinChannel and onChannelSelect cast it back to Subject to emit.
        channelSelections = BehaviorSubject.createDefault(
            SelectChannel(
                null
            )
        )
        // defer runs startWith on each subscription, so every subscriber first receives the channel
        // list as it is when it subscribes, then only live actions.
        channelActionObservable = Observable.defer {
            channelAction
                .startWith(ChannelsListUpdate(channelManager?.channels ?: emptyList()))
        }

        channels = PublishSubject.create()
    }

    val zoneSelections: Observable<SelectZone>
        get() {
            // Each read replaces the upstream subscription feeding one shared subject. The
            // subscription is held in disposer until onCleared, and the subject never emits if the
            // zone feature has no interactor.
            val zoneSelections = zoneSelectionSubject

            FeatureHelper<ChannelZonesFeature>(ChannelZonesFeature::class.java).use {
                // If the interactor or zoneChanged is null, set(null) still disposes the old
                // upstream, and the subject keeps its last zone.
                zoneSubscription.set(
                    it.zoneInteractor
                        ?.zoneChanged
                        ?.subscribe({ zoneSelections.onNext(it) }) {
                            // Errors are routed to CrashSilentHandler instead of crashing; the
                            // upstream then ends until the next read resubscribes.
                            CrashSilentHandler(it)
                        }
                )
            }

            return zoneSelections
        }

    // True if the zone feature is enabled.
    val zonesFeatureAvailable: Boolean
        get() {
            // The inner return leaves the getter with the manager's answer; false is reached only
            // when featureStateMgr or its result is null.
            return featureStateMgr?.isFeatureEnabled(ChannelZonesFeature::class.java)?.let {
                return it
            } ?: false
        }

    val isUserDigKbEnabled: Boolean
        get() = settings.isChannelDigKbEnabled()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun subscribeServiceObservers() {
        // The view model itself handles Synchronised while connectionObserver handles
        // ConnectionLost, so both receive the same connection callbacks.
        ServiceManagers.registerObserver(this)
        ServiceManagers.registerObserver(serviceObserver)
        ServiceManagers.registerObserver(connectionObserver)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun unsubscribeServiceObservers() {
        ServiceManagers.unregisterObserver(serviceObserver)
        ServiceManagers.unregisterObserver(connectionObserver)
        ServiceManagers.unregisterObserver(this)
    }

    override fun onConnectionStateChanged(state: IConnectionState?) {
        // Every other state is ignored here; the list is read from the manager at the moment of
        // synchronisation.
        if (state?.state == IConnectionState.State.Synchronised) {
            val channelList = channelManager?.channels ?: emptyList()
            Log.i("channelManagement", "ChannelState onConnectionStateChanged size->${channelList.size}")
            channels.onNext(channelList)
        }
    }

    fun joinChannel(channel: Channel) {
        // The join is requested first, then the selection is reset to none.
        channelManager?.joinChannel(channel.id)
        (channelSelections as Subject<SelectChannel>).onNext(SelectChannel(null))

        // Missing user, manager or config all mean false, so the list stays open after joining.
        val closeOnJoin = userManager?.currentUser?.getBooleanConfig("mnscrch") ?: false
        if (closeOnJoin) {
            channelAction.onNext(CloseOnJoinChannel())
        }
    }

    fun onChannelSelect(selection: SelectChannel) {
        (channelSelections as Subject<SelectChannel>).onNext(selection)
    }

    fun onZoneDialogRequest() {
        // The dialog manager is looked up on each request; if none is registered, no dialog is
        // shown.
        val manager = ServiceManagers[IFlexDialogManager::class.java]
        manager?.addDialog(ZonesDialog::class.java)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes zoneSubscription through disposer; the subjects are not completed.
        disposer.dispose()
    }

    internal inner class ServiceObserver : IChannelObserver {

        override fun onChannelUpdate(channel: Channel) {
            channelAction.onNext(ChannelUpdate(channel))
        }

        override fun onCurrentChannelUpdate() {
            // Takes the user's current channel, then emits the manager's entry with the same id.
            // For example, a current channel with id 7 sends the list entry with id 7. It returns
            // silently if either lookup finds nothing.
            val channel = ServiceManagers[UserManager::class.java]
                ?.currentUser
                ?.channel ?: return

            val updatedChannel = channelManager
                ?.channels
                ?.firstOrNull { it.id == channel.id }
                ?: return

            Log.i("channelManagement", "onCurrentChannelUpdate onCurrentChannelUpdate name -> ${channel.name}")
            channelAction.onNext(ChannelUpdate(updatedChannel))
        }

        override fun onChannelAdd(channel: Channel) {
            Log.i("channelManagement", "onChannelAdd -> ${channel.name}")
            // Additions are sent as ChannelUpdate, the same action type as updates.
            channelAction.onNext(ChannelUpdate(channel))
        }

        override fun onChannelRemove(channel: Channel) {
            Log.i("channelManagement", "onChannelRemove name -> ${channel.name}")
            channelAction.onNext(ChannelRemove(channel))
        }

        override fun onListUpdated() {
            // Replaces the whole list with the manager's current snapshot, or an empty list when
            // there is no manager.
            channelAction.onNext(
                ChannelsListUpdate(
                    channelManager?.channels ?: emptyList()
                )
            )
        }
    }

    internal inner class ChannelConnectionObserver : IConnectionObserver {

        override fun onConnectionStateChanged(connectionEvent: IConnectionState?) {
            // Only ConnectionLost clears the list; after reconnecting, the list comes back through
            // the channels subject on Synchronised, not through channelAction.
            if (connectionEvent?.state == IConnectionState.State.ConnectionLost) {
                channelAction.onNext(ChannelsClear())
            }
        }
    }
}
