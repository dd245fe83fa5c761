/*
 * A drop list that opens in list-only mode and shows just its list container.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.content.Context
import android.util.AttributeSet

import com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel.IndoorDropList

class UserDroplist(ctx: Context?, attrs: AttributeSet?) : IndoorDropList(ctx, attrs) {
    init {
        toggleViewMode(true)
    }

    /**
     * All parts are hidden first, so the background panel and the title appear only when listOnly
     * is false.
     */
    fun toggleViewMode(listOnly: Boolean) {
        toggleVisibilityAll(false)
        listContainer.visibility = VISIBLE
        if (!listOnly){
            bgPanel.visibility = VISIBLE
            titleText.visibility = VISIBLE
        }
    }
}
