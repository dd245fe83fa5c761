/*
 * Maps an order to its list of child ids, passing the list on exactly as the order holds it.
 */
package com.norvivex.flex.features.emc

import com.norvivex.flex.features.emc.entities.IOrder

internal object NewEmcManagerAdapterDownloadChildrenIds : io.reactivex.functions.Function<IOrder, List<Int>?> {
    override fun apply(iOrder: IOrder): List<Int>? {
        return iOrder.childrenId
    }
}
