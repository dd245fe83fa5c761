/*
 * Feature shell that accepts enabling but does nothing on enable or disable. It never assigns its
 * drawer action, so getDrawerAction always returns null, and it supplies no event filter, protocol
 * handler, statuses or actions.
 */
package com.norvivex.flex.features.my_norvivex

import android.content.Context

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler

class MyNorvivexHomeFeature : IFeature {

    private var drawerAction: IAction? = null
    override fun getDrawerAction(): IAction? = drawerAction

    override fun getEventsFilter(): Collection<Event>? = null

    override fun requestEnable(context: Context): Boolean = true

    override fun enable(ctx: Context) {

    }

    override fun disable() {

    }

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun <T : Any?> getStatuses(o: T?): List<IStatus<T>>? = null

    override fun getActions(o: Any?): List<IAction>? = null

}
