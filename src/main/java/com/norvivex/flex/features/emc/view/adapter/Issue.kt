/*
 * Holds an order together with its details view holder and action list, and defines equality and
 * hashing by the order's id alone, so two Issue objects for the same order match in sets, maps and
 * list lookups.
 */
package com.norvivex.flex.features.emc.view.adapter

import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.view.DetailsViewHolder

class Issue (
    order: IOrder,
    detailsViewHolder: DetailsViewHolder,
    actionList: ArrayList<IAction>)
{
    var order: IOrder? = null
    var detailsViewHolder: DetailsViewHolder? = null
    var actionsList: ArrayList<IAction> = arrayListOf()

    init {
        this.order                  = order
        this.detailsViewHolder      = detailsViewHolder
        this.actionsList            = actionList

    }

    override fun equals(other: Any?): Boolean {
        val issue = other as? Issue ?: return false
        // Two issues whose orders are both null compare equal, since null == null.
        return order?.id == issue.order?.id
    }

    override fun hashCode(): Int {
        return order?.id?.hashCode() ?: 0
    }

}
