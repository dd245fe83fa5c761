/*
 * Turns call-signaling actions into notifications by sending a fixed command string for each
 * action to a user through the notification manager. Each single-user method logs and then sends
 * one notification with an empty byte payload. Each list overload loops over its users and calls
 * the single-user version, so every user gets a separate notification in list order. Apart from
 * the manager taken at construction, the class keeps no state, so calls need no set order.
 */
package com.norvivex.flex.features.fdx_call.data

import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.fdx_call.domain.repository.NotificationRepository
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.model.User

/**
 * The default manager is looked up once, when an instance is created; if none is registered, `!!`
 * throws a NullPointerException there rather than at the first send.
 */
class FdxCallNotificationRepositoryImpl(
  private val notificationManager: NorvivexNotificationManager =
    ServiceManagers.get(NorvivexNotificationManager::class.java)!!
) : NotificationRepository {
  companion object {
    private val TAG = FdxCallNotificationRepositoryImpl::class.java.simpleName
  }

  /**
   * An empty list sends nothing but still logs, and a user listed twice is notified twice.
   */
  override fun sendCall(users: List<User>, direct: Boolean) {
    Logger.d { "sendCall to users direct=$direct" }
    for (user in users) {
      sendCall(user, direct)
    }
  }

  override fun sendCall(user: User, direct: Boolean) {
    Logger.d { "sendCall userId=${user.id} direct=$direct" }
    // For example, direct = true sends the `_DIRECT` command and false sends the plain
    // incoming-call command; no other data marks the difference.
    val tusCommand =
      if (direct) "FDX_NORVIVEX_INCOMING_CALL_DIRECT"
      else "FDX_NORVIVEX_INCOMING_CALL"
    // No payload bytes are attached, so the command string is the only content sent.
    notificationManager.sendNotification(user, tusCommand, ByteArray(0))
  }

  override fun ping(users: List<User>) {
    Logger.d { "ping to users" }
    for (user in users) {
      ping(user)
    }
  }

  override fun ping(user: User) {
    Logger.d { "ping userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_CALL_PING", ByteArray(0))
  }

  override fun sendRinging(user: User) {
    Logger.d { "sendRinging userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_OUTGOING_RINGING", ByteArray(0))
  }

  override fun sendReceiveCall(user: User) {
    Logger.d { "sendReceiveCall userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_CALL_START", ByteArray(0))
  }

  /**
   * The PTT on/off list overloads follow the same per-user loop as sendCall, in list order.
   */
  override fun sendPttOn(users: List<User>) {
    Logger.d { "sendPttOn" }
    for (user in users) {
      sendPttOn(user)
    }
  }

  override fun sendPttOn(user: User) {
    Logger.d { "sendPttOn userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_PTT_ON", ByteArray(0))
  }

  override fun sendPttOff(users: List<User>) {
    Logger.d { "sendPttOff" }
    for (user in users) {
      sendPttOff(user)
    }
  }

  override fun sendPttOff(user: User) {
    Logger.d { "sendPttOff userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_PTT_OFF", ByteArray(0))
  }

  override fun cancelFdxRinging(user: User) {
    Logger.d { "cancelFdxRinging userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_RINGING_STOP", ByteArray(0))
  }

  override fun cancelFdxCall(users: List<User>) {
    Logger.d { "cancelFdxCall for users" }
    for (user in users) {
      cancelFdxCall(user)
    }
  }

  override fun cancelFdxCall(user: User) {
    Logger.d { "cancelFdxCall userId=${user.id}" }
    notificationManager.sendNotification(user, "FDX_NORVIVEX_CALL_STOP", ByteArray(0))
  }

  /**
   * The busy flag only chooses the command; no extra data is sent in either case.
   */
  override fun rejectFdxCall(user: User, busy: Boolean) {
    Logger.d { "rejectFdxCall userId=${user.id}" }
    if (busy) {
      notificationManager.sendNotification(user, "FDX_NORVIVEX_CALL_STOP_BUSY", ByteArray(0))
    } else {
      // A rejection that is not due to being busy is sent as a plain call stop
      cancelFdxCall(user)
    }
  }

  override fun cancelPtvCall(user: User) {
    Logger.d { "cancelPtvCall userId=${user.id}" }
    notificationManager.sendNotification(user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0))
  }

  override fun cancelVideoCall(user: User) {
    Logger.d { "cancelVideoCall userId=${user.id}" }
    notificationManager.sendNotification(user, "VIDEO_NORVIVEX_CALL_STOP_BUSY", ByteArray(0))
  }

  /**
   * Unlike the other list overloads, this loop sends directly, so only the single list-level log
   * line is written and no per-user line.
   */
  override fun notifyAboutMissedCall(users: List<User>) {
    Logger.d { "notifyAboutMissedCall" }
    for (user in users) {
      notificationManager.sendNotification(user, "FDX_NORVIVEX_CALL_MISSED", ByteArray(0))
    }
  }

}
