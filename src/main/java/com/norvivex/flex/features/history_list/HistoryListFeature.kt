/*
 * Connects the call history list to the app's feature framework. enable() builds a recorder API
 * client from server config and creates a HistoryManagerImpl that gets the fan-out observer, the
 * manager lookups and several function callbacks. It also builds the navigation drawer entry that
 * opens HistoryListFragment. Because manager is lateinit, updateHistory(), getProtocolHandler()
 * and disable() throw UninitializedPropertyAccessException if called before enable(). History
 * changes reported by the manager reach sObserver, which passes each one on to every registered
 * observer.
 */
package com.norvivex.flex.features.history_list

import android.content.Context
import android.os.Bundle

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.history_list.repository.CupboardHistoryDAO
import com.norvivex.flex.features.history_list.view.HistoryListFragment
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.HistoryEvent
import com.norvivex.recorder.retrofit.RetrofitServiceFactory

import java.util.concurrent.ConcurrentHashMap

class HistoryListFeature : IFeature {
    companion object {
        /**
         * Passed unchanged to HistoryManagerImpl as its request timeout.
         */
        const val DEFAULT_REQUEST_TIMEOUT = 10L
    }

    /**
     * Each manager is fetched from ServiceManagers on first access, so it only needs to be
     * registered by then; a missing or differently typed entry makes the cast throw at that point.
     */
    private val mUserManager: UserManager by lazy {
        ServiceManagers.get(UserManager::class.java) as UserManager
    }

    private val mChannelManager: ChannelManager by lazy {
        ServiceManagers.get(ChannelManager::class.java) as ChannelManager
    }

    private val mServerConfigManager: ServerConfigManager by lazy {
        ServiceManagers.get(ServerConfigManager::class.java) as ServerConfigManager
    }
    private val mAudioManager: NorvivexAudioManager by lazy {
        ServiceManagers.get(NorvivexAudioManager::class.java) as NorvivexAudioManager
    }
    private val mStoreManager: StoreManager by lazy {
        ServiceManagers.get(StoreManager::class.java) as StoreManager
    }
    private val mFeatureManager: FeatureManager by lazy {
        ServiceManagers.get(FeatureManager::class.java) as FeatureManager
    }

    private val uajFeatureHelper = FeatureHelper<UserActionJournalFeature>(UserActionJournalFeature::class.java)

    private val mConnectionManager: ConnectionManager by lazy {
        ServiceManagers.get(ConnectionManager::class.java) as ConnectionManager
    }

    /**
     * Callers register under a key of their choice, and reusing a key replaces the earlier
     * observer; the concurrent map lets registration happen while sObserver is iterating without a
     * ConcurrentModificationException.
     */
    val observers = ConcurrentHashMap<Any, IHistoryObserver>()
    /**
     * The only observer given to the manager; it forwards each callback to every entry in
     * observers.
     */
    val sObserver = object : IHistoryObserver {
        override fun onHistoryEventAdd(e: HistoryEvent, index: Int) {
            observers.forEach{it.value.onHistoryEventAdd(e, index)}
        }

        override fun onHistoryEventUpdate(e: HistoryEvent) {
            observers.forEach{it.value.onHistoryEventUpdate(e)}
        }

        override fun onHistoryEventRemove(e: HistoryEvent) {
            observers.forEach{it.value.onHistoryEventRemove(e)}
        }

        override fun onListChange() {
            observers.forEach{it.value.onListChange()}
        }
    }

    lateinit var manager: HistoryManager
    private var drawerAction: IAction? = null
    private var mContext: Context? = null

    override fun enable(ctx: Context) {
        // Tells already registered observers to reload before a new manager exists.
        sObserver.onListChange()
        // Kept only for string lookups in getStringByRes; cleared again in disable().
        mContext = ctx

        // A missing recorder_server or recorder_key becomes an empty string, both through the
        // default and the elvis fallback.
        val retrofitService = RetrofitServiceFactory(
            mServerConfigManager.getConfig("recorder_server", "")?:"",
            mServerConfigManager.getConfig("recorder_key", "")?:"",
            ServiceManagers.getTrafficRecorder()
        ).recorderApi
        // Channel, string and permission lookups are passed as function references and resolved at
        // each call, but port and server are read once here; a host name without a dot gives an
        // empty server, and no external cache dir gives an empty path.
        manager = HistoryManagerImpl(
            sObserver,
            ::getChannel,
            mUserManager,
            mAudioManager,
            retrofitService,
            CupboardHistoryDAO(mStoreManager.store),
            getPort(),
            getServer(),
            ::getStringByRes,
            ctx.externalCacheDir?.absolutePath?:"",
            mFeatureManager,
            uajFeatureHelper,
            ::canListenChannel,
            DEFAULT_REQUEST_TIMEOUT
        )
        // Drawer entry placed at order 30 that opens a new HistoryListFragment with an empty
        // Bundle.
        drawerAction = ActionBuilder(ctx, HistoryListFeature::class.java)
                .setTitle(R.string.feature_history_list_title)
                .setIcon(R.drawable.ic_history_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setFragment(FeatureUtils.newFragment(HistoryListFragment::class.java.name, Bundle(), false, true))
                .setOrder(30)
                .setClosable(true)
                .build()
    }

    override fun disable() {
        // After this, getStringByRes returns an empty string.
        mContext = null
        // Throws if enable() never ran, because manager is still uninitialized.
        manager.stop()
    }

    override fun getActions(action: Any?): List<IAction>? = null
    override fun <T> getStatuses(o: T?): List<IStatus<T>>? = null
    override fun getEventsFilter(): Collection<Event>? = null
    override fun getDrawerAction(): IAction? = drawerAction
    /**
     * Routes protocol handling to the history manager; throws before enable() for the same reason.
     */
    override fun getProtocolHandler(): IProtocolHandler? = manager
    /**
     * Enabling is always allowed.
     */
    override fun requestEnable(context: Context): Boolean = true

    fun updateHistory() {
        // Delegates the refresh to the manager's presenter.
        manager.presenter.updateHistory()
    }

    private fun getChannel(channelId: Int): Channel? = mChannelManager.getChannel(channelId)

    // Unknown channels are treated as listenable
    private fun canListenChannel(channelId: Int): Boolean {
        return mChannelManager.getChannel(channelId)?.canListen()?:true
    }

    /**
     * Returns an empty string before enable() or after disable(), when no context is held.
     */
    private fun getStringByRes(res: Int): String = mContext?.getString(res)?:""

    /**
     * Read once when enable() builds the manager, so later connection changes do not reach it.
     */
    private fun getPort(): Int  = mConnectionManager.connectionState.port

    // First label of the connected host name
    private fun getServer(): String = mConnectionManager.connectionState.hostName.substringBefore('.', "")
}
