package com.norvivex.flex.features.emc.view

import com.norvivex.flex.features.emc.entities.IOrder

/**
 * Receives custom field taps; the order may be null.
 */
interface OnCustomFieldClickListener {
    /**
     * on custom field click action
     */
    fun onCustomFieldClick(o: IOrder?, fieldName: String)
}
