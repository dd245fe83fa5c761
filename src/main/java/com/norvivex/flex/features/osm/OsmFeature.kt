/*
 * Plugs the map into the feature system. One shared MapPresenter is fed waypoint events through
 * EventsHandler, receives guard tours, and is checked by getActions to decide between opening a
 * new MapFragment and recentering the one already open. enable must run before getDrawerAction
 * returns anything. It also seeds the presenter's default user GPS. getActions and getStatuses
 * turn users, guard tours, text messages and emergency events into map entry points and a small
 * location icon, using the same user config checks.
 */
package com.norvivex.flex.features.osm

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.FeatureUtils.newAction
import com.norvivex.flex.features.FeatureUtils.newFragment
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.osm.events.EventsHandler
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.model.TextAudioMessage
import com.norvivex.flex.service.model.User
import java.util.Arrays
import java.util.regex.Pattern

class OsmFeature : IFeature {
    companion object {
        /**
         * Needs a colon, then one or two spaces, then two decimal numbers that must contain a
         * point and may be negative, separated by a comma. For example, "Pos: 52.1, -3.25" gives
         * groups "52.1" and "-3.25". A whole number such as "52" does not match.
         */
        private val GPS_PATEREN = Pattern.compile(": ? (-?\\d+\\.\\d+), ?(-?\\d+\\.\\d+)")
    }

    /**
     * Shared by the events handler, the guard tour setter and the recentering runnable, so they
     * all act on the same map state.
     */
    val mapPresenter: MapPresenter = MapPresenter()
    /**
     * Stays null until enable builds it.
     */
    private var drawerAction: IAction? = null

    /**
     * Each call creates a new handler, but every handler writes into the same presenter.
     */
    override fun getProtocolHandler(): IProtocolHandler = EventsHandler(mapPresenter)

    /**
     * Limits the events delivered to this feature to waypoint create, update and delete.
     */
    override fun getEventsFilter(): Collection<Event>? = listOf(Event.WAYPOINT_CREATE, Event.WAYPOINT_UPDATE, Event.WAYPOINT_DELETE)

    override fun enable(ctx: Context) {
        mapPresenter.initDefaultUserGps(ctx)
        // The drawer entry opens a MapFragment with an empty Bundle; setOrder(40) sets where it
        // sits among drawer items.
        drawerAction = ActionBuilder(ctx, OsmFeature::class.java)
                .setTitle(R.string.feature_osm_title)
                .setIcon(R.drawable.ic_map_menu_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(40)
                .setFragment(FeatureUtils.newFragment(MapFragment::class.java.name, Bundle(), false, true))
                .build()
    }

    /**
     * Returns an empty list for null or unrecognised types, and also when a type's conditions
     * fail.
     */
    override fun getActions(action: Any?): MutableList<IAction> {
        val actions = mutableListOf<IAction>()
        if (action is User) {
            // With no map open, the action opens a new MapFragment for this user. With a map open,
            // it only moves the existing presenter to the user's point.
            if (!mapPresenter.isMapOpened) {
                // allow_sl must be exactly "1". A missing forbidden_to_send_gps counts as allowed,
                // because null is not equal to "1". The user must also have a geoPoint.
                if (action.getConfig("allow_sl") == "1"
                        && action.getConfig("forbidden_to_send_gps") != "1"
                        && action.geoPoint != null) {
                    actions.add(newAction(
                            R.string.action_user_map_title,
                            R.drawable.selector_action_map_center,
                            newFragment(MapFragment::class.java.name, MapFragment.createUserArguments(action.id), false, true),
                            OsmFeature::class.java))
                }
            } else {
                if (action.getConfig("allow_sl") == "1"
                        && action.getConfig("forbidden_to_send_gps") != "1"
                        && action.geoPoint != null) {
                    actions.add(newAction(
                            R.string.action_user_map_title,
                            R.drawable.selector_action_map_center,
                            true,
                            OsmFeature::class.java,
                            object : ContextRunnable {
                                override fun run(context: Context) {
                                    mapPresenter.selectUserAndShowOnMap(action.geoPoint, action.id)
                                }
                            }))
                }
            }
        } else if (action is GuardTour) {
            // This runs while the action list is built, so the presenter receives the tour even if
            // the action is never tapped.
            setGuardTour(action)
            actions.add(newAction(
                    R.string.action_guard_tour_map,
                    R.drawable.selector_action_map_center,
                    newFragment(MapFragment::class.java.name, null, true, true),
                    OsmFeature::class.java))
        } else if (action is TextAudioMessage) {
            // find searches anywhere in the text, so the coordinates can appear in the middle of a
            // message. Only the first match is used.
            val matcher = GPS_PATEREN.matcher(action.text)
            if (matcher.find()) {
                actions.add(newAction(
                        R.string.action_user_map_title,
                        R.drawable.selector_action_map_center,
                        newFragment(MapFragment::class.java.name,
                                MapFragment.createMarkerArguments(R.drawable.ic_pin_users_emergency, matcher.group(1).toDouble(),
                                        matcher.group(2).toDouble()),
                                true, true),
                        OsmFeature::class.java))
            }
        } else if (action is EmergencyEventData) {
            val gps = action.gps
            // A point of exactly (0, 0) is treated as having no fix. If either coordinate is
            // nonzero, the action is added.
            if (gps.lat != 0.0 || gps.lon != 0.0) {
                actions.add(newAction(
                        R.string.action_user_map_title,
                        R.drawable.selector_action_map_center,
                        990,
                        newFragment(MapFragment::class.java.name,
                                MapFragment.createMarkerArguments(R.drawable.ic_pin_users_emergency, gps.lat, gps.lon),
                                true, true),
                        OsmFeature::class.java))
            }
        }
        return actions
    }

    fun setGuardTour(guardTour: GuardTour?) {
        mapPresenter.setGuardTour(guardTour)
    }

    /**
     * Only a User gets a status. Every other type gets null instead of an empty list.
     */
    override fun <T> getStatuses(o: T?): MutableList<IStatus<T>>? {
        if (o is User) {
            // Arrays.asList returns a fixed-size list, which is then cast without a check to the
            // generic return type.
            return Arrays.asList<IStatus<User>>(object : IStatus<User> {
                override
                fun getView(ctx: Context): View {
                    return ImageView(ctx).apply { setImageResource(R.drawable.ic_center_me_mini) }
                }

                override
                fun modifyView(item: User, view: View) {
                    // The icon shows only when allow_sl is "1" and a geoPoint exists. A user
                    // flagged forbidden_to_send_gps is still shown while on an emergency channel,
                    // and a null channel counts as not emergency.
                    if (item.getConfig("allow_sl") == "1") {
                        if (item.getConfig("forbidden_to_send_gps") == "1"
                                && !(item.channel?.isEmergency ?: false)) {
                            view.visibility = View.GONE
                        } else
                            if (item.geoPoint != null) {
                                view.visibility = View.VISIBLE
                            } else {
                                view.visibility = View.GONE
                            }
                    } else {
                        view.visibility = View.GONE
                    }
                }

                override fun getOrder(): Int {
                    return 990
                }
            }) as MutableList<IStatus<T>>
        }
        return null
    }

    override fun getDrawerAction(): IAction? {
        return drawerAction
    }

    /**
     * Enabling is never refused, and disable does nothing.
     */
    override fun requestEnable(ctx: Context): Boolean {
        return true
    }

    override fun disable() {
    }

}
