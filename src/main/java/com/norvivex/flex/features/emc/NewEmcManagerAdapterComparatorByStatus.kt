/*
 * Sorts orders by ascending status id: for statuses 2 and 4, 2 - 4 = -2 puts 2 first.
 */
package com.norvivex.flex.features.emc

import com.norvivex.flex.features.emc.entities.IOrder

import java.util.Comparator

internal object NewEmcManagerAdapterComparatorByStatus : Comparator<IOrder> {
    override fun compare(o1: IOrder, o2: IOrder): Int = o1.statusId - o2.statusId
}
