/*
 * Adds a settings entry to the navigation drawer and opens the Preferences screen when it is
 * tapped. enable() keeps the context and registers a user observer. It copies the current user's
 * "allow_stngs" config into the "lock" preference and builds the drawer action, which stays hidden
 * unless that config is "1". disable() broadcasts "flex.close.settings" and unregisters the
 * observer. When the current user changes, the observer runs disable() and then enable(), so the
 * entry is rebuilt from the new user's config.
 */
package com.norvivex.flex.features.menu_drawer

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.Globals
import com.norvivex.flex.R
import com.norvivex.flex.app.Preferences
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.Utils

class SettingsFeature : IFeature {
	companion object {
		const val TAG = "SettingsFeature"
	}

	val userObserver = UserObserver()

	private var context: Context? = null
	private var drawerAction: IAction? = null

	override fun getProtocolHandler(): IProtocolHandler? = null
	override fun <T : Any?> getStatuses(extra: T?): List<IStatus<T>>? = null
	override fun getEventsFilter(): Collection<Event>? = null
	override fun getActions(extra: Any?): List<IAction>? = null
	override fun getDrawerAction(): IAction? = drawerAction
	override fun requestEnable(context: Context): Boolean = true

	override fun enable(ctx: Context) {
		this.context = ctx
		ServiceManagers.registerObserver(userObserver)
		val usMgr = ServiceManagers.get(UserManager::class.java)
		// The preference is left unchanged if the manager, the user or the config is null.
		usMgr?.currentUser?.getConfig("allow_stngs")?.let {
			PreferenceManager.getDefaultSharedPreferences(ctx)?.edit()?.putString("lock", it)?.apply()
		}
		drawerAction = ActionBuilder(ctx, this.javaClass)
			.setTitle(R.string.action_settings_title)
			.setIcon(R.drawable.ic_settings_inactive)
			.setNormalStateColor(R.color.navigation_drawer_inactive)
			.setPressedStateColor(R.color.navigation_drawer_active)
			.setOrder(Integer.MAX_VALUE - 20)
			.setHide(ServiceManagers.get(UserManager::class.java)?.currentUser?.getConfig("allow_stngs", "0") != "1")
			.setClosable(true)
			.setContextRunnable {
				val intent = Intent(it, Preferences::class.java)
				intent.putExtra("called_connected", true)
				val usMgr = ServiceManagers.get(UserManager::class.java)
				// TextUtils.equals accepts null, so with no manager, user or config the
				// "logout_lock" extra is simply not added.
				if (TextUtils.equals("1", usMgr?.currentUser?.getConfig(Globals.U_ALLOW_LOGOUT_WITH_PHRASE))) {
					intent.putExtra("logout_lock", true)
				}
				// The runnable gets a plain Context, and starting an activity from a non-Activity
				// context needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				it.startActivity(intent)
			}
			.build()
	}

	override fun disable() {
		val intent = Intent("flex.close.settings")
		Log.d(TAG, "sendBroadcast ${Utils.logIntent(intent)}")
		// Before the first enable() the context is null, so no broadcast is sent, but the observer
		// is still unregistered.
		context?.sendBroadcast(intent)
		ServiceManagers.unregisterObserver(userObserver)
	}

	inner class UserObserver : IUserObserver {
		override fun onListUpdated() {

		}

		override fun onUserRemove(user: User?) {

		}

		override fun onUserAdd(user: User?) {

		}

		override fun onUserUpdate(user: User?) {

		}

		override fun onCurrentUserUpdate() {
			// This only acts after enable() has stored a context, and the disable() call also
			// closes any open settings screen.
			context?.let {
				disable()
				enable(it)
			}
		}
	}
}
