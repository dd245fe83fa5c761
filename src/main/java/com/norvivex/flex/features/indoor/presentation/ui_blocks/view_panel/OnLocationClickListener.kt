/*
 * Click callback whose true result makes the adapter select the clicked item.
 */
package com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel

import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel

interface OnLocationClickListener {
    fun onLocationClick(item: LocationWithLevel): Boolean
}
