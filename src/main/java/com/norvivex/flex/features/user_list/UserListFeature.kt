/*
 * Adds a user-list entry to the navigation drawer and keeps users' map positions current from
 * gateway data. enable builds the drawer action and opens two subscriptions, one to live position
 * events and one to a bulk positions request, and both feed updateUserPosition. disable disposes
 * both subscriptions and forgets the context. selectUser restarts MainDrawerActivity in a fresh
 * task aimed at this feature, optionally naming a user to select.
 */
package com.norvivex.flex.features.user_list

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.norvivex.connectiongateway.retrofit.beans.Position
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.user_list.view.UserListFragment
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.GeoPoint
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler

class UserListFeature : IFeature {

    /**
     * Only position events are asked for from the event stream.
     */
    private val eventsFilter = arrayListOf(Event.POSITION)
    override fun getEventsFilter(): Collection<Event>? = eventsFilter

    private var context: Context? = null

    private var drawerAction: IAction? = null

    private val gatewayHelper = GatewayHelper()

    /**
     * Disposes both subscriptions made in enable; null before enable and after disable.
     */
    private var stopPositionUpdates: (() -> Unit)? = null

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun enable(ctx: Context) {
        context = ctx

        drawerAction = ActionBuilder(ctx, UserListFeature::class.java)
                .setTitle(R.string.feature_user_list_title)
                .setIcon(R.drawable.ic_users_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(20)
                .setFragment(FeatureUtils.newFragment(UserListFragment::class.java.name, Bundle(), false, true))
                .build()

        // Each time gatewayHelper.wt() emits, switchMap drops the previous event stream and
        // follows the new one; an error goes to CrashSilentHandler and ends this subscription.
        val positionEvents = gatewayHelper.wt()
                .switchMap { it.eventsRepository.getPositionEvents() }
                .subscribe({ updateUserPosition(it) }, { CrashSilentHandler(it) })

        // Same switching pattern for the bulk request; each returned list is applied one position
        // at a time.
        val bulkPositions = gatewayHelper.wt()
                .switchMap { it.mapRequests.positions() }
                .map { it.positions }
                .subscribe({ updateUserPositions(it) }, { CrashSilentHandler(it) })

        stopPositionUpdates = {
            positionEvents.dispose()
            bulkPositions.dispose()
        }
    }

    override fun disable() {
        // Invoking and then clearing the lambda makes a second disable call a no-op.
        stopPositionUpdates?.invoke()
        stopPositionUpdates = null
        context = null
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }

    override fun <T> getStatuses(obj: T?): List<IStatus<T>>? {
        return null
    }

    override fun getActions(obj: Any?): List<IAction>? {
        return null
    }

    override fun getDrawerAction(): IAction? {
        return drawerAction
    }

    fun selectUser(u: User) {
        // Does nothing when the feature is not enabled.
        val context = context ?: return

        val intent = makeUserListFeatureIntent(context)
        // An id of 0 is left out, so the activity receives no user to select.
        if (u.id != 0) intent.putExtra(SELECT_USER_ID_BNDL_KEY, u.id)

        context.startActivity(intent)
    }

    fun updateUserPosition(position: Position) {
        val um = ServiceManagers[UserManager::class.java] ?: return

        val user = um.getUser(position.userId)
        // Positions whose timePassed has reached the user's slTimeToRemove are ignored, as are
        // unknown users.
        if (user != null && position.timePassed < user.slTimeToRemove) {
            // The current user's point is never overwritten. Degrees become integer microdegrees:
            // a lat of 52.5 gives 52500000, and toInt truncates toward zero.
            if (!user.isCurrent) user.geoPoint = GeoPoint((position.lat * 1E6).toInt(), (position.lon * 1E6).toInt())
        }
    }

    fun updateUserPositions(positions: List<Position>) {
        for (position in positions) updateUserPosition(position)
    }

    private fun makeUserListFeatureIntent(context: Context): Intent {
        val intent = Intent(context, MainDrawerActivity::class.java)
        // Together with NEW_TASK, this clears the existing task before the activity starts, so the
        // drawer opens fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The activity is told which feature to show by this class's canonical name.
        intent.putExtra("feature", UserListFeature::class.java.canonicalName)

        return intent
    }

    companion object {
        /**
         * Intent extra key under which selectUser passes the chosen user id.
         */
        const val SELECT_USER_ID_BNDL_KEY = "selectUserId"
    }
}
