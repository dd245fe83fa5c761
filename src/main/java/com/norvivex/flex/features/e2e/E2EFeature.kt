/*
 * Lets a user send the local encryption key to another user as a server notification, and receives
 * such keys from others. enable gets the notification and encryption managers, registers this
 * class as a notification observer, turns encryption on and builds the drawer entry; disable
 * undoes each step. getActions offers a share-key action only for a User target whose "ae2e"
 * config is true, and only while a local key exists. An incoming share-key notification is passed
 * to handleReceivedKey, which stores the key and sender for SharedKeyDialog to read and queues
 * that dialog.
 */
package com.norvivex.flex.features.e2e

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.e2e.EncryptionManager
import com.norvivex.flex.service.managers.e2e.EncryptionManagerImpl
import com.norvivex.flex.service.managers.notification.INotificationObserver
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.model.User

class E2EFeature: IFeature, INotificationObserver
{
    private var drawerAction: IAction? = null
    private var mNotificationManager: NorvivexNotificationManager? = null
    private var mEncryptionManager: EncryptionManagerImpl? = null

    // Sender and key of the latest share-key notification. Only handleReceivedKey writes them, so
    // each new notification overwrites both.
    internal var userFrom: User? = null
        private set
    internal var encryptionKey: String = ""
        private set

    private fun handleReceivedKey(key: String, from: User) {
        Log.w("ENCRYPTION_E2E", "handleReceivedKey")
        encryptionKey = key
        userFrom = from

        // The dialog is queued by class, not handed the values, so both fields must be assigned
        // before this call.
        ServiceManagers.get(IFlexDialogManager::class.java)?.addDialog(SharedKeyDialog::class.java)
    }

    private fun sendEncryptionKey(user: User) {
        Log.w("ENCRYPTION_E2E", "sendEncryptionKey")
        // Returns when the feature is disabled. Both managers are set in enable, so a non-null
        // encryption manager implies the notification manager is set as well.
        if (mEncryptionManager == null) return

        // The key goes in a string map under CONFIG_SHARED_KEY, the same entry
        // onServerNotificationReceived checks on the receiving side.
        mNotificationManager!!.sendNotification(user, SHARE_KEY_NOTIFICATION_TYPE,
                object : HashMap<String, String>() {
                    init {
                        put(CONFIG_SHARED_KEY, mEncryptionManager!!.encryptionKey)
                    }
                })
    }

    override fun requestEnable(context: Context): Boolean = true

    override fun getActions(target: Any?): List<IAction>? {
        // With no encryption manager, the safe call yields null, isNullOrEmpty is true and no
        // action is offered. A User whose "ae2e" config is false also gets null.
        return if (target is User && !mEncryptionManager?.encryptionKey.isNullOrEmpty() &&
            target.getBooleanConfig("ae2e")) {
            val sendKey = FeatureUtils.newAction(
                    R.string.feature_e2e_share_key,
                    R.drawable.selector_action_send_key,
                    true,
                    E2EFeature::class.java,
                    ContextRunnable { context -> sendEncryptionKey(target) })

            listOf(sendKey)
        } else {
            null
        }
    }

    override fun enable(ctx: Context) {

        mNotificationManager = ServiceManagers.get(NorvivexNotificationManager::class.java)
        ServiceManagers.registerObserver(this)

        // The nullable cast passes null through when no manager is registered, but throws if the
        // registered manager is of another type.
        mEncryptionManager = ServiceManagers.get(EncryptionManager::class.java) as EncryptionManagerImpl?
        mEncryptionManager?.setEncryption(true)


        drawerAction = ActionBuilder(ctx, E2EFeature::class.java)
                .setTitle(R.string.feature_e2e_title)
                .setIcon(R.drawable.ic_e2e_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(40)
                .setFragment(FeatureUtils.newFragment(E2EPreference::class.java.name, Bundle.EMPTY, false, true))
                .build()
    }
    override fun disable() {

        mNotificationManager = null
        ServiceManagers.unregisterObserver(this)

        // Expects enable to have run first, since the !! throws if no encryption manager was
        // stored.
        mEncryptionManager!!.setEncryption(false)
        mEncryptionManager = null
    }

    override fun getDrawerAction():IAction?  { return drawerAction }

    override fun <T> getStatuses(arg: T?): List<IStatus<T>>? = null

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun getEventsFilter(): Collection<Event>? {
        return null
    }

    override fun onServerNotificationReceived(type: String, data: ByteArray, actor: User) {}

    // Only this map form carries keys, and the byte-payload overload ignores everything. A present
    // entry whose value is null is skipped.
    override fun onServerNotificationReceived(type: String, config: HashMap<String, String>, actor: User) {
        // received keys from some other operator
        if (SHARE_KEY_NOTIFICATION_TYPE == type && config.containsKey(CONFIG_SHARED_KEY)) {
            val keyBase64 = config[CONFIG_SHARED_KEY]
            if (keyBase64 != null) {
                handleReceivedKey(keyBase64, actor)
            }
        }
    }

    companion object {
        const val SHARE_KEY_NOTIFICATION_TYPE = "SHARE_KEY_NOTIFICATION"
        const val CONFIG_SHARED_KEY = "SHARED_KEY"
    }
}
