/*
 * Adds a drawer entry that opens the reset password screen, and carries password changes over the
 * notification channel. doPasswordChange sends a notification of type NOTIFICATION_PHRASE_CHANGE
 * holding the old and new values. ProtocolHandler matches incoming Notification messages of that
 * same type and pushes their result id into resetPasswordSubject. getDrawerAction returns null
 * until enable has run.
 */
package com.norvivex.flex.features.reset_password

import android.content.Context
import android.content.Intent
import com.google.protobuf.MessageLite
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.NorvivexProtocol.MessageType.Notification
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.Utils
import io.reactivex.subjects.PublishSubject

class ResetPasswordFeature : IFeature {

	/**
	 * Emits result ids from matching notifications. enable replaces it and disable completes it,
	 * so observers must subscribe again after each enable.
	 */
	var resetPasswordSubject: PublishSubject<Int> = PublishSubject.create()

	private var drawerAction: IAction? = null
	private var eventsFilter: Collection<Event>? = null

	override fun enable(ctx: Context) {
		resetPasswordSubject = PublishSubject.create()
		val builder = ActionBuilder(ctx, ResetPasswordFeature::class.java)
			.setTitle(R.string.reset_password)
			.setIcon(R.drawable.ic_reset_password_inactive)
			.setNormalStateColor(R.color.navigation_drawer_inactive)
			.setPressedStateColor(R.color.navigation_drawer_active)
			.setOrder(Integer.MAX_VALUE - 5)

		// Falls back to "0" when there is no user manager or no current user. Only the exact value
		// "0" hides the entry; any other value shows it.
		val allowPwdChange = ServiceManagers.get(UserManager::class.java)?.currentUser?.getConfig("allow_stngs", "0") ?: "0"

		this.drawerAction = builder
			.setHide(allowPwdChange == "0")
			.setClosable(true)
			.setContextRunnable { context ->
				val resetPwdIntent = Intent(context, ResetPasswordActivity::class.java)
				// Lets the activity start even when the runnable is given a context that is not an
				// Activity.
				resetPwdIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
				context.startActivity(resetPwdIntent)
			}
			.build()
	}

	override fun disable() {
		resetPasswordSubject.onComplete()
	}

	/**
	 * Each call returns a new handler. Because it is an inner class, it reads resetPasswordSubject
	 * when a message arrives, so it always uses the current subject.
	 */
	override fun getProtocolHandler(): IProtocolHandler? = ProtocolHandler()

	override fun getDrawerAction(): IAction? = this.drawerAction

	override fun getActions(data: Any?): List<IAction> = ArrayList()

	override fun <T : Any> getStatuses(data: T?): List<IStatus<T>> = ArrayList()

	override fun getEventsFilter(): Collection<Event>? = this.eventsFilter

	override fun requestEnable(ctx: Context): Boolean {
		return true // we are always ready
	}

	fun doPasswordChange(oldPassword: String, newPassword: String) {
		// When the notification manager is missing, nothing is sent and no error is raised.
		ServiceManagers.get(NorvivexNotificationManager::class.java).also {
			it?.sendNotification(
				ServiceManagers.get(UserManager::class.java)?.currentUser,
				NOTIFICATION_PHRASE_CHANGE,
				hashMapOf(
					Pair("old_ps", oldPassword),
					Pair("new_ps", newPassword)
				)
			)
		}
	}

	/**
	 * Returns a fresh User when there is no current user, so callers never get null.
	 */
	fun getCurrentUser(): User = ServiceManagers.get(UserManager::class.java)?.currentUser ?: User()

	inner class ProtocolHandler : IProtocolHandler {

		override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> = (
				setOf<NorvivexProtocol.MessageType>(
					Notification
				))

		override fun handleMessage(type: NorvivexProtocol.MessageType?, msg: MessageLite) {
			when (type) {
				Notification -> {
					// A message of any other class becomes null here and fails the type check
					// below.
					val notification = msg as? NorvivexProto.Notification

					if (notification?.type == NOTIFICATION_PHRASE_CHANGE) {
						// Takes the first entry with key "result_id" and a value. For example, "3"
						// emits 3, a missing entry emits -1, and a non-numeric value makes toInt
						// throw.
						val resultId = notification.configList?.firstOrNull {
							it.hasKey() && it.key == "result_id" && it.hasValue()
						}

						resetPasswordSubject.onNext(resultId?.value?.toInt() ?: -1)
					}
				}
				else -> {}
			}
		}
	}

	companion object {
		const val TAG = "ResetPasswordFeature"
		/**
		 * Built once, when the class loads. The same value is used both for sending and for
		 * matching replies.
		 */
		val NOTIFICATION_PHRASE_CHANGE = (Utils.generatePhrase(0) + "_CHANGE").toUpperCase()
	}
}
