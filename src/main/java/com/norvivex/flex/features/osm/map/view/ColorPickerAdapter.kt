/*
 * Supplies a fixed list of seven colors as swatch views and tracks one selected index. A tap on a
 * swatch moves that index and rebinds both the old and the new row, so exactly one swatch shows
 * the selected state.
 */
package com.norvivex.flex.features.osm.map.view

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ColorPickerAdapter : RecyclerView.Adapter<ColorPickerAdapter.ColorPickerHolder>() {

    val content: ArrayList<Int> = arrayListOf(
        Color.RED,
        Color.GREEN,
        Color.BLUE,
        Color.CYAN,
        Color.YELLOW,
        Color.LTGRAY,
        Color.MAGENTA
    )

    /**
     * Index into content; it starts at 0, so red is selected until the user taps.
     */
    var selectedItem = 0

    fun getSelectedColor() = content[selectedItem]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorPickerHolder =
        ColorPickerHolder(ColorPickerView(parent.context).apply {
            // Each swatch is a square 20 px smaller than the parent's measured height, and the 10
            // px margins bring it back to full height; a 120 px tall picker gives 100 px squares.
            layoutParams = RecyclerView.LayoutParams(
                parent.measuredHeight - 20,
                parent.measuredHeight - 20
            ).apply {
                setMargins(10, 10, 10, 10)
            }
        })

    override fun getItemCount(): Int = content.size

    override fun onBindViewHolder(holder: ColorPickerHolder, position: Int) {
        holder.bindView(content[position])
    }

    inner class ColorPickerHolder(val item: ColorPickerView) : RecyclerView.ViewHolder(item) {
        init {
            item.setOnClickListener {
                // The old row is rebound first so it loses its selected look, then the new one so
                // it gains it.
                notifyItemChanged(selectedItem)
                selectedItem = adapterPosition
                notifyItemChanged(selectedItem)
            }
        }

        fun bindView(color: Int) {
            item.isSelected = adapterPosition == selectedItem
            item.setColor(color)
        }
    }
}
