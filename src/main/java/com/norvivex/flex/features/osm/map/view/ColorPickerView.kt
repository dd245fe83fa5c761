/*
 * Draws one color swatch as a rounded rectangle whose border follows the view's selected state: a
 * 4 px white border when selected and a 1 px black one otherwise.
 */
package com.norvivex.flex.features.osm.map.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View

class ColorPickerView(context: Context) : View(context) {
    init {
        // Default color until the adapter binds a real one.
        setColor(Color.CYAN)
    }

    fun setColor(color: Int) {
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_selected), createDrawable(color, 4, Color.WHITE))
        // The empty state set matches any state, so it must come after the selected entry or it
        // would always win.
        drawable.addState(intArrayOf(), createDrawable(color, 1, Color.BLACK))
        setBackgroundDrawable(drawable)
        invalidate()
    }

    private fun createDrawable(color: Int, borderSize: Int, borderColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Eight values are the x and y radii of the four corners, all 8 px.
            cornerRadii = floatArrayOf(8F, 8F, 8F, 8F, 8F, 8F, 8F, 8F)
            setColor(color)
            setStroke(borderSize, borderColor)
        }
    }
}
