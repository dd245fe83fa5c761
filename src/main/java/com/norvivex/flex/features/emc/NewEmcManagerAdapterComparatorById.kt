/*
 * Sorts orders by descending id: for ids 5 and 3, 3 - 5 = -2 puts 5 first.
 */
package com.norvivex.flex.features.emc

import com.norvivex.flex.features.emc.entities.IOrder

import java.util.Comparator

internal object NewEmcManagerAdapterComparatorById : Comparator<IOrder> {
    override fun compare(o1: IOrder, o2: IOrder): Int = o2.id - o1.id
}
