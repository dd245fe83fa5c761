/*
 * Creates one instance of every service manager, wires their dependencies through constructors,
 * and hands them out by class token through get. Each manager that reports events gets an inner
 * observer, which relays every callback to the outside listeners stored in one concurrent map per
 * observer type. start gives the managers the context held since construction and builds a
 * protocol handler that is passed to the feature manager. stop shuts the managers down, and
 * onConnectionStateChanged cleans manager state according to the new connection state before
 * forwarding it to the connection manager.
 */
package com.norvivex.flex.service

import android.content.Context

import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.service.managers.IServiceManagerObserver
import com.norvivex.flex.service.managers.audio.IAudioObserver
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.audio.NorvivexAudioManagerImpl
import com.norvivex.flex.service.managers.battery.BatteryManagerImpl
import com.norvivex.flex.service.managers.battery.IBatteryManager
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.chanel.ChannelManagerImpl
import com.norvivex.flex.service.managers.chanel.IChannelObserver
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl
import com.norvivex.flex.service.managers.connection.ConnectionManagerInternalWraper
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.dialog_manager.FlexDialogManagerImpl
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.e2e.EncryptionManager
import com.norvivex.flex.service.managers.e2e.EncryptionManagerImpl
import com.norvivex.flex.service.managers.e2e.IEncryptionObserver
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.feature.IFeaturesObserver
import com.norvivex.flex.service.managers.notification.INotificationObserver
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.ptt.IPttObserver
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.ptt.PttManagerImpl
import com.norvivex.flex.service.managers.ptt.PttState
import com.norvivex.flex.service.managers.server_config.IServerConfigObserver
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.server_config.ServerConfigManagerImpl
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.sip.SipManagerImpl
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.store.StoreManagerImpl
import com.norvivex.flex.service.managers.transfer.TransferManager
import com.norvivex.flex.service.managers.transfer.TransferManagerImpl
import com.norvivex.flex.service.managers.tts.TtsManager
import com.norvivex.flex.service.managers.tts.TtsManagerImpl
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.managers.user.UserManagerImpl
import com.norvivex.flex.service.managers.version.IVersionObserver
import com.norvivex.flex.service.managers.version.VersionManager
import com.norvivex.flex.service.managers.version.VersionManagerImpl
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.KeyStorageImpl
import com.norvivex.flex.utils.TrafficRecorder

import java.util.concurrent.ConcurrentHashMap

/**
 * local is applied to the connection manager once in init, and start can apply a different value
 * afterwards, so isLocal reports the constructor value even if start overrode it.
 */
class ServiceManagersImpl(val local: Boolean, private val context: Context) : IServiceManagers {

    /**
     * Set to true only as the last step of start and to false as the last step of stop. If any
     * manager throws during start, the flag stays false.
     */
    private var isSMStarted: Boolean = false

    private val sFlexDialogManager = FlexDialogManagerImpl()

    /**
     * The inner observer looks up sEncryptionObservers only when a callback fires, not when it is
     * constructed, so the map being declared on the next line does not affect wiring.
     */
    private val sEncryptionManager = EncryptionManagerImpl(EncryptionObserver())
    /**
     * Each observer is stored as both key and value. Registering the same object twice keeps a
     * single entry, and remove(observer) finds it by that same key.
     */
    private val sEncryptionObservers = ConcurrentHashMap<Any, IEncryptionObserver>()

    private val sServerConfigObservers = ConcurrentHashMap<Any, IServerConfigObserver>()
    private val sServerConfigManager = ServerConfigManagerImpl(ServerConfigObserver())

    private val sAudioManager = NorvivexAudioManagerImpl(AudioObserver())
    private val sAudioOservers = ConcurrentHashMap<Any, IAudioObserver>()

    private val sTtsManager = TtsManagerImpl()

    private val sFeatureObservers = ConcurrentHashMap<Any, IFeaturesObserver>()
    private val sFeatureManager = FeatureManager(FeaturesObserver())

    private val sConnectionObservers = ConcurrentHashMap<Any, IConnectionObserver>()
    /**
     * The transfer, notification and PTT managers below all receive this same wrapper. It must
     * stay declared above them because Kotlin initializes properties in declaration order.
     */
    private val sConnectionManager = ConnectionManagerInternalWraper(ConnectionObserver())

    private val sTransferManager = TransferManagerImpl(sConnectionManager)

    private val sChannelObservers = ConcurrentHashMap<Any, IChannelObserver>()
    /**
     * The channel manager shares the audio and encryption instances that get also returns, so
     * state changed through one reference is seen by the other.
     */
    private val sChannelManager = ChannelManagerImpl(ChannelObserver(), sAudioManager, sEncryptionManager)

    private val sUserObservers = ConcurrentHashMap<Any, IUserObserver>()
    /**
     * Depends on the channel and feature managers, so it must be declared after both.
     */
    private val sUserManager = UserManagerImpl(UserObserver(), sChannelManager, sFeatureManager)

    private val sNotificationObservers = ConcurrentHashMap<Any, INotificationObserver>()
    /**
     * The notification manager is built from the connection wrapper and the user manager declared
     * above.
     */
    private val sNotificationManager = NorvivexNotificationManager(NotificationObserver(), sConnectionManager, sUserManager)

    private val sPttObservers = ConcurrentHashMap<Any, IPttObserver>()
    /**
     * The PTT manager takes four managers, all declared above it, and these are the same instances
     * that get returns.
     */
    private val sPttManager = PttManagerImpl(PttObserver(), sAudioManager, sConnectionManager, sUserManager, sChannelManager)

    private val sVersionObservers = ConcurrentHashMap<Any, IVersionObserver>()
    /**
     * The version manager takes the transfer manager declared above.
     */
    private val sVersionManager = VersionManagerImpl(VersionObserver(), sTransferManager)

    private val storeManager = StoreManagerImpl()

    private val sipManager = SipManagerImpl()

    private val batteryManager = BatteryManagerImpl()
    /**
     * The recorder and its key storage are built over the constructor context. getTrafficRecorder
     * exposes this instance, and start and stop drive it.
     */
    private val trafficRecorder = TrafficRecorder(context, KeyStorageImpl(context))

    private val sTelephonyManager = TelephonyManagerWrapper()

    /**
     * Applies the constructor flag before any manager starts, so the connection manager already
     * knows local mode while it is unstarted.
     */
    init {
        sConnectionManager.setLocal(local)
    }

    /**
     * Matches the exact class object with when, so two keys can share one instance:
     * ConnectionManager and ConnectionManagerImpl both return the wrapper, and UserManager and
     * UserManagerImpl both return sUserManager. Any other class, including a supertype or subtype
     * not listed, throws RuntimeException. Because the cast to T is erased, no type check happens
     * here, and the caller's use of the result performs it.
     */
    override fun <T : IServiceManager> get(clazz: Class<T>): T {
        return when (clazz) {
            IFlexDialogManager::class.java -> sFlexDialogManager
            ConnectionManager::class.java -> sConnectionManager
            ConnectionManagerImpl::class.java -> sConnectionManager
            ChannelManager::class.java -> sChannelManager
            UserManager::class.java -> sUserManager
            UserManagerImpl::class.java -> sUserManager
            FeatureManager::class.java -> sFeatureManager
            PttManager::class.java -> sPttManager
            NorvivexAudioManager::class.java -> sAudioManager
            NorvivexNotificationManager::class.java -> sNotificationManager
            ServerConfigManager::class.java -> sServerConfigManager
            TransferManager::class.java -> sTransferManager
            VersionManager::class.java -> sVersionManager
            EncryptionManager::class.java -> sEncryptionManager
            TtsManager::class.java -> sTtsManager
            StoreManager::class.java -> storeManager
            SipManager::class.java -> sipManager
            IBatteryManager::class.java -> batteryManager
            TelephonyManagerWrapper::class.java -> sTelephonyManager
            else -> throw RuntimeException("Service manager class not found: " + clazz.getName())
        } as T
    }

    override fun isLocal(): Boolean {
        return local
    }

    override fun isStarted(): Boolean {
        return isSMStarted
    }

    /**
     * Uses independent if checks rather than else branches, so one object implementing, for
     * example, both IChannelObserver and IUserObserver is added to both maps. An observer that
     * implements none of the listed interfaces is accepted but never called.
     */
    override fun registerObserver(observer: IServiceManagerObserver) {
        if (observer is IConnectionObserver) {
            sConnectionObservers.put(observer, observer)
        }
        if (observer is IChannelObserver) {
            sChannelObservers.put(observer, observer)
        }
        if (observer is IUserObserver) {
            sUserObservers.put(observer, observer)
        }
        if (observer is IFeaturesObserver) {
            sFeatureObservers.put(observer, observer)
        }
        if (observer is IPttObserver) {
            sPttObservers.put(observer, observer)
        }
        if (observer is INotificationObserver) {
            sNotificationObservers.put(observer, observer)
        }
        if (observer is IServerConfigObserver) {
            sServerConfigObservers.put(observer, observer)
        }
        if (observer is IVersionObserver) {
            sVersionObservers.put(observer, observer)
        }
        if (observer is IEncryptionObserver) {
            sEncryptionObservers.put(observer, observer)
        }
        if (observer is IAudioObserver) {
            sAudioOservers.put(observer, observer)
        }
    }

    /**
     * Removes the object from every map without checking its type. A map that never held it is
     * left unchanged, so calling this twice or for an unregistered observer is harmless.
     */
    override fun unregisterObserver(observer: IServiceManagerObserver) {
        sConnectionObservers.remove(observer)
        sChannelObservers.remove(observer)
        sUserObservers.remove(observer)
        sFeatureObservers.remove(observer)
        sPttObservers.remove(observer)
        sNotificationObservers.remove(observer)
        sServerConfigObservers.remove(observer)
        sVersionObservers.remove(observer)
        sEncryptionObservers.remove(observer)
        sAudioOservers.remove(observer)
    }

    /**
     * Sets the local flag again before anything starts, so the connection manager starts with this
     * call's value.
     */
    override fun start(ctx:Context, local: Boolean) {
        sConnectionManager.setLocal(local)

        // Collects six managers into one handler, which only the feature manager receives through
        // its start.
        val handler = GroupProtocolHandler()
        handler.add(sServerConfigManager)
        handler.add(sChannelManager)
        handler.add(sUserManager)
        handler.add(sAudioManager)
        handler.add(sPttManager)
        handler.add(sNotificationManager)

        // The channel manager, the dialog manager and the PTT manager receive the context through
        // setContext, while the others receive it in start.
        sChannelManager.setContext(context)
        // Managers are started in this fixed sequence, each on the context held since
        // construction.
        sConnectionManager.start(context)
        sAudioManager.start(context)
        sTtsManager.start(context)
        sFeatureManager.start(context, handler)
        sTransferManager.start(context)
        sVersionManager.start(context)
        sUserManager.start(context)
        sEncryptionManager.start(context)
        storeManager.start(context)
        batteryManager.start(context)
        sPttManager.setContext(context)
        sFlexDialogManager.setContext(context)
        // The SIP manager and the traffic recorder start without a context.
        sipManager.start()
        trafficRecorder.start()
        sTelephonyManager.start(context)
        // Reached only if every call above returned normally.
        isSMStarted = true
    }

    /**
     * Handles three state constants. Every state, including any other value, still reaches the
     * connection manager at the end.
     */
    override fun onConnectionStateChanged(state: Int, reason: Int, vararg protocols: Any) {
        // full reset of all managers
        if (state == NorvivexConnectionHost.STATE_DISCONNECTED) {
            // Takes the first argument that is an INorvivexProtocol and ignores the rest. If there
            // is none, null is passed to the audio clean.
            val protocol = protocols.firstOrNull { it is INorvivexProtocol } as? INorvivexProtocol
            // Server config is cleared only on disconnect; the connected branch below keeps it.
            sServerConfigManager.clean()
            sAudioManager.clean(protocol)
            sTtsManager.clean()
            sChannelManager.clean()
            sUserManager.clean()
            sPttManager.clean()
            sNotificationManager.clean()
            sFeatureManager.clean()
            sTransferManager.clean()
        }

        // reset, with only a light clean of channels and users
        if (state == NorvivexConnectionHost.STATE_CONNECTED) {
            // Uses the same protocol lookup as the disconnect branch.
            val protocol = protocols.firstOrNull { it is INorvivexProtocol } as? INorvivexProtocol
            sAudioManager.clean(protocol)
            sTtsManager.clean()
            // Channels and users get cleanLight here instead of the full clean used on disconnect.
            // The other managers in this branch are cleaned fully.
            sChannelManager.cleanLight()
            sUserManager.cleanLight()
            sPttManager.clean()
            sNotificationManager.clean()
            sFeatureManager.clean()
            sTransferManager.clean()
        }

        // A lost connection cleans nothing; only the audio and PTT managers are told about it.
        if (state == NorvivexConnectionHost.STATE_CONNECTION_LOST) {
            sAudioManager.onConnectionLost()
            sPttManager.onConnectionLost()
        }

        // Runs after the cleanups above, so connection observers are notified only once the
        // managers have been reset.
        sConnectionManager.onConnectionStateChanged(state, reason, protocols)
    }

    /**
     * Only the managers listed here are stopped. The SIP manager ends its session through
     * finishSession instead of stop.
     */
    override fun stop() {
        sUserManager.stop()
        sVersionManager.stop()
        sConnectionManager.stop()
        sFeatureManager.stop()
        sAudioManager.stop()
        sTtsManager.stop()
        sTransferManager.stop()
        sEncryptionManager.stop()
        storeManager.stop()
        batteryManager.stop()
        sipManager.finishSession()
        trafficRecorder.stop()
        sTelephonyManager.stop()
        // Cleared even though some managers have no stop call here, so isStarted then reports
        // false.
        isSMStarted = false
    }

    override fun getApplicationContext(): Context {
        return context
    }

    override fun getTrafficRecorder(): TrafficRecorder {
        return trafficRecorder
    }

    /**
     * Every inner observer follows one pattern: it iterates the current values of its
     * ConcurrentHashMap and calls each listener in turn. That iteration does not throw if
     * listeners are added or removed during dispatch, and the order of calls is unspecified.
     */
    inner class EncryptionObserver:IEncryptionObserver{
        override fun onVoiceEncryptionChanged(encrypted: Boolean) {
            sEncryptionObservers.values.forEach { it.onVoiceEncryptionChanged(encrypted) }
        }

    }


    inner class ServerConfigObserver : IServerConfigObserver {

        /**
         * Key and value are relayed as received.
         */
        override fun onConfigChanged(key: String, value: String) {
            sServerConfigObservers.values.forEach { it.onConfigChanged(key, value) }
        }

    }

    inner class FeaturesObserver : IFeaturesObserver {

        /**
         * Relays the feature object and its enabled flag to every feature listener.
         */
        override fun onFeatureChanged(feature: IFeature, enabled: Boolean) {
            sFeatureObservers.values.forEach { it.onFeatureChanged(feature, enabled) }
        }

    }

    inner class ConnectionObserver : IConnectionObserver {

        /**
         * Called from the connection wrapper this observer was handed to. This is separate from
         * the outer onConnectionStateChanged, which takes integer states.
         */
        override fun onConnectionStateChanged(state: IConnectionState) {
            sConnectionObservers.values.forEach { it.onConnectionStateChanged(state) }
        }

    }

    inner class ChannelObserver : IChannelObserver {

        /**
         * Each channel callback relays its argument, if any, unchanged to all channel listeners.
         */
        override fun onChannelUpdate(c: Channel) {
            sChannelObservers.values.forEach { it.onChannelUpdate(c) }
        }

        override fun onCurrentChannelUpdate() {
            sChannelObservers.values.forEach { it.onCurrentChannelUpdate() }
        }

        override fun onChannelAdd(c: Channel) {
            sChannelObservers.values.forEach { it.onChannelAdd(c) }
        }

        override fun onChannelRemove(c: Channel) {
            sChannelObservers.values.forEach { it.onChannelRemove(c) }
        }

        override fun onListUpdated() {
            sChannelObservers.values.forEach { it.onListUpdated() }
        }

    }

    inner class UserObserver : IUserObserver {

        /**
         * Each user callback mirrors the channel pattern, relaying the User unchanged.
         */
        override fun onUserUpdate(user: User) {
            sUserObservers.values.forEach { it.onUserUpdate(user) }
        }

        override fun onUserAdd(user: User) {
            sUserObservers.values.forEach { it.onUserAdd(user) }
        }

        override fun onUserRemove(user: User) {
            sUserObservers.values.forEach { it.onUserRemove(user) }
        }

        override fun onCurrentUserUpdate() {
            sUserObservers.values.forEach { it.onCurrentUserUpdate() }
        }

        override fun onListUpdated() {
            sUserObservers.values.forEach { it.onListUpdated() }
        }

    }

    inner class NotificationObserver : INotificationObserver {

        /**
         * The filter predicate ignores the element and only checks actor. If actor is null, no
         * listener is called; otherwise every listener is called. For example, with three
         * listeners and a null actor, zero calls are made.
         */
        override fun onServerNotificationReceived(type: String, config: HashMap<String, String>, actor: User?) {
            sNotificationObservers.values.filter { actor != null }.forEach { it.onServerNotificationReceived(type, config, actor) }
        }

        /**
         * Applies the same all-or-nothing actor check to the byte-array variant.
         */
        override fun onServerNotificationReceived(type: String, data: ByteArray, actor: User?) {
            sNotificationObservers.values.filter { actor != null }.forEach { it.onServerNotificationReceived(type, data, actor) }
        }

    }

    inner class PttObserver : IPttObserver {

        /**
         * Relays the PttState object to every PTT listener.
         */
        override fun onPttStateChanged(state: PttState) {
            sPttObservers.values.forEach { it.onPttStateChanged(state) }
        }
    }

    inner class VersionObserver : IVersionObserver {

        /**
         * Takes no arguments, so listeners get only the signal that a new version is available.
         */
        override fun newVersionAvailable() {
            sVersionObservers.values.forEach { it.newVersionAvailable() }
        }

    }

    inner class AudioObserver:IAudioObserver{
        /**
         * Passes all four stream values and flags to the listeners in their original order.
         */
        override fun onAudioChanged(inStream: Int, isInStarted: Boolean, outStream: Int, isOutStarted: Boolean) {
            sAudioOservers.values.forEach{it.onAudioChanged(inStream, isInStarted, outStream, isOutStarted)}
        }

    }
}
