/*
 * Gives each drop list row type one bind entry point, so the adapter can fill any row from a
 * LocationWithLevel.
 */
package com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel

abstract class DropListHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: LocationWithLevel, position: Int)
}
