/*
 * A horizontally scrolling RecyclerView that shows a row of color swatches from its own
 * ColorPickerAdapter and reports the swatch the user last tapped.
 */
package com.norvivex.flex.features.osm.map.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ColorPicker(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    private val colorPickerAdapter = ColorPickerAdapter()

    init {
        layoutManager = LinearLayoutManager(context).apply {
             orientation = LinearLayoutManager.HORIZONTAL
        }
        adapter = colorPickerAdapter
    }

    /**
     * Before any tap this returns the first color in the adapter's list.
     */
    fun getSelectedColor() = colorPickerAdapter.getSelectedColor()
}
