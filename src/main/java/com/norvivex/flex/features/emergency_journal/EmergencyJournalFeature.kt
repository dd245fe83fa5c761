/*
 * Adds the emergency journal to the navigation drawer and offers a copy-to-clipboard action for
 * emergency events. enable builds the drawer action, which opens EmergencyJournalFragment, and
 * stores the context. getActions later passes that stored context to ActionBuilder, so it is null
 * until enable has run. The presenter is created with the feature. The protocol handler, statuses
 * and events filter are all null, and disable does nothing.
 */
package com.norvivex.flex.features.emergency_journal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.R
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.emergency.model.toString
import com.norvivex.flex.features.emergency_journal.presenter.EmcListPresenter
import com.norvivex.flex.service.IProtocolHandler

class EmergencyJournalFeature : IFeature {

    val emcListPresenter = EmcListPresenter()
    private var drawerAction: IAction? = null
    private var context: Context? = null
    /**
     * Typed Nothing?, so it can only hold null; getEventsFilter returns it unchanged.
     */
    private val eventsFilter: Nothing? = null

    override fun requestEnable(context: Context) = true

    override fun enable(ctx: Context) {

        drawerAction = ActionBuilder(ctx, EmergencyJournalFeature::class.java)
                .setTitle(R.string.emergency_journal)
                .setIcon(R.drawable.ic_emergency_journal_inactive)
                .setNormalStateColor(R.color.navigation_drawer_inactive)
                .setPressedStateColor(R.color.navigation_drawer_active)
                .setOrder(132)
                .setFragment(FeatureUtils.newFragment(EmergencyJournalFragment::class.java.name, Bundle(), false, true))
                .build()
        // Kept for the ActionBuilder calls in getActions.
        this.context = ctx

    }

    override fun disable() {
    }

    override fun getDrawerAction(): IAction? {
        return drawerAction
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }

    override fun getEventsFilter() = eventsFilter

    override fun <T> getStatuses(o: T?): List<IStatus<T>>? {
        return null
    }

    override fun getActions(o: Any?): List<IAction>? {
        val actions = ArrayList<IAction>()
        // Only EmergencyEventData gets an action; any other object, including null, gets an empty
        // list rather than null.
        if (o is EmergencyEventData) {
            actions.add(ActionBuilder(context, EmergencyJournalFeature::class.java)
                    .setIcon(R.drawable.ic_copy_active)
                    .setClosable(true)
                    .setTitle(R.string.feature_user_chat_action_copy)
                    .setContextRunnable(object : ContextRunnable {
                        override fun run(context: Context) {
                            // Uses the context handed to the runnable, not the stored field, for
                            // both the clipboard service and the resources.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                            // Copies the same text the journal adapter shows in a row, via the
                            // toString(resources) extension, under an empty clip label.
                            val clip = ClipData.newPlainText("", o.toString(context.resources))
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(context, R.string.action_copy_message, Toast.LENGTH_SHORT).show()
                        }
                    })
                    .build())
        }
        return actions
    }

}
