package com.norvivex.flex.features.remote_audio

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.Settings
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.notification.INotificationObserver
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import java.util.concurrent.ConcurrentHashMap

/**
 * An emergency channel allows remote use even when it is forbidden in config.
 */
val User.canUseRemote
    get() = !getBooleanConfig("forbidden_remote_control") || channel?.isEmergency == true

/**
 * Ambience listening also requires that remote use is allowed.
 */
val User.canBeListened
    get() = canUseRemote && getBooleanConfig("ambience_listening")

/**
 * Ambience listening of this device's microphone. A listener (a user with "ambience_listener")
 * asks for it with an AMBIENCE_LISTENING_REQUEST notification; this device answers with
 * AMBIENCE_LISTENING_ANSWER (by the dialog, or at once when always accepted) and, while accepted,
 * sends its microphone as whisper voice (record target 2) and shows an ongoing notification whose
 * Stop action ends it (AMBIENCE_LISTENING_STOP to the listener). The listener may end it with
 * AMBIENCE_LISTENING_STOP too.
 */
class RemoteAudioFeature : IFeature, INotificationObserver {

    private lateinit var context: Context

    /** Requests waiting for the dialog's answer: user id to request. */
    private val incoming = ConcurrentHashMap.newKeySet<Int>()

    /** Users listening now, each with its ongoing notification. */
    private val listeners = ConcurrentHashMap<Int, RemoteAudioIncomingAmbientNotification>()

    private val userManager: UserManager?
        get() = ServiceManagers.get(UserManager::class.java)

    override fun enable(context: Context) {
        this.context = context
        ServiceManagers.registerObserver(this)
    }

    override fun disable() {
        ServiceManagers.unregisterObserver(this)
        incoming.clear()
        listeners.keys.toList().forEach { stopListening(it, true) }
    }

    override fun requestEnable(context: Context): Boolean = true

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun getActions(item: Any?): List<IAction>? = null

    override fun <T> getStatuses(item: T?): List<IStatus<T>>? = null

    override fun getDrawerAction(): IAction? = null

    override fun getEventsFilter(): Collection<Event>? = null

    override fun onServerNotificationReceived(type: String?, config: HashMap<String, String>, actor: User?) {
        actor ?: return
        when (type) {
            REQUEST -> onRequest(actor, config[TIMEOUT]?.toIntOrNull() ?: 0)
            STOP -> stopListening(actor.id, false)
        }
    }

    override fun onServerNotificationReceived(type: String?, data: ByteArray?, actor: User?) {
    }

    private fun onRequest(listener: User, timeout: Int) {
        val me = userManager?.currentUserNullable
        if (me == null || !me.canBeListened || !listener.getBooleanConfig(AMBIENCE_LISTENER)) {
            answer(listener, RemoteAudioIncomingAcceptDialog.Result.REJECT)
            return
        }
        incoming.add(listener.id)
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Settings.PREF_REMOTE_CONTROL_AUDIO_ALWAYS, false)) {
            incomingRequestResult(listener.id, true, RemoteAudioIncomingAcceptDialog.Result.ACCEPT)
            return
        }
        ServiceManagers.get(IFlexDialogManager::class.java)?.addDialog(RemoteAudioIncomingAcceptDialog::class.java,
            Bundle().apply {
                putInt(RemoteAudioIncomingAcceptDialog.USERID, listener.id)
                putInt(RemoteAudioIncomingAcceptDialog.TIMEOUT, timeout)
            })
    }

    /**
     * The answer to waiting requests, from the dialog or the external API; user id 0 answers all
     * of them. A checked "always" keeps whether requests are accepted without asking.
     */
    fun incomingRequestResult(userId: Int, always: Boolean, result: RemoteAudioIncomingAcceptDialog.Result) {
        if (always) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Settings.PREF_REMOTE_CONTROL_AUDIO_ALWAYS, result == RemoteAudioIncomingAcceptDialog.Result.ACCEPT)
                .apply()
        }
        val ids = if (userId == 0) incoming.toList() else listOf(userId)
        for (id in ids) {
            if (!incoming.remove(id)) continue
            val listener = userManager?.getUser(id) ?: continue
            answer(listener, result)
            if (result == RemoteAudioIncomingAcceptDialog.Result.ACCEPT) {
                listeners[id] = RemoteAudioIncomingAmbientNotification(context, id).also { it.show() }
                audioManager()?.setRecording(true, RECORD_WHISPER)
            }
        }
    }

    /**
     * Ends the listening of this user (the notification's Stop action) and tells the listener.
     */
    fun stopIncomingAmbientListening(user: User) {
        stopListening(user.id, true)
    }

    private fun stopListening(userId: Int, tellListener: Boolean) {
        val notification = listeners.remove(userId) ?: return
        notification.hide()
        if (listeners.isEmpty()) {
            audioManager()?.setRecording(false)
        }
        if (tellListener) {
            userManager?.getUser(userId)?.let { send(it, STOP, hashMapOf()) }
        }
    }

    private fun answer(listener: User, result: RemoteAudioIncomingAcceptDialog.Result) =
        send(listener, ANSWER, hashMapOf(RESULT to result.name))

    private fun send(user: User, type: String, config: HashMap<String, String>) {
        ServiceManagers.get(NorvivexNotificationManager::class.java)?.sendNotification(user, type, config)
    }

    private fun audioManager() = ServiceManagers.get(NorvivexAudioManager::class.java)

    companion object {
        const val REQUEST = "AMBIENCE_LISTENING_REQUEST"
        const val ANSWER = "AMBIENCE_LISTENING_ANSWER"
        const val STOP = "AMBIENCE_LISTENING_STOP"
        const val TIMEOUT = "timeout"
        const val RESULT = "result"
        const val AMBIENCE_LISTENER = "ambience_listener"

        /** Record target of whisper voice (RecordThread: 0 normal voice, 1 call, 2 whisper). */
        const val RECORD_WHISPER = 2
    }
}
