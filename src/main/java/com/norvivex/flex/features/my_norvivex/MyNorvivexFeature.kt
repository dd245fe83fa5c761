/*
 * Registers a drawer entry that opens the shortcuts viewer fragment, and owns the shortcut holder
 * and the two presentation models behind that screen. enable builds the drawer action and creates
 * all three objects, and disable stops them in turn, so enable must run first. The feature always
 * accepts enabling and supplies no event filter, protocol handler, statuses or actions.
 */
package com.norvivex.flex.features.my_norvivex

import android.content.Context
import android.os.Bundle

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.my_norvivex.model.ShortcutsHolder
import com.norvivex.flex.features.my_norvivex.shortcuts_selector.ShortcutsSelectorPM
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.ShortcutsPM
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.ShortcutsView
import com.norvivex.flex.service.IProtocolHandler

class MyNorvivexFeature : IFeature {

    /**
     * Stays null until enable runs, so getDrawerAction returns null before then.
     */
    private var drawerAction: IAction? = null
    override fun getDrawerAction(): IAction? = drawerAction

    override fun getEventsFilter(): Collection<Event>? = null

    /**
     * Set only in enable; calling disable before enable throws
     * UninitializedPropertyAccessException on the first access.
     */
    lateinit var shortcutsPm: ShortcutsPM
    lateinit var shortcutsHolder: ShortcutsHolder
    lateinit var shortcutsSelectorPM: ShortcutsSelectorPM

    override fun requestEnable(context: Context): Boolean = true

    override fun enable(ctx: Context) {
        this.drawerAction = ActionBuilder(ctx, MyNorvivexFeature::class.java)
                .setTitle(R.string.shortcuts_title)
                .setIcon(R.drawable.ic_mytassta_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(105)
                .setFragment(FeatureUtils.newFragment(ShortcutsView::class.java.name, Bundle(), false, true))
                .build()

        // Each call to enable creates fresh instances that replace any created earlier.
        shortcutsHolder = ShortcutsHolder()
        shortcutsPm = ShortcutsPM()
        shortcutsSelectorPM = ShortcutsSelectorPM()
    }

    override fun disable() {
        shortcutsPm.stop()
        shortcutsSelectorPM.stop()
        shortcutsHolder.stop()
    }

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun <T : Any?> getStatuses(o: T?): List<IStatus<T>>? = null

    override fun getActions(o: Any?): List<IAction>? = null

}
