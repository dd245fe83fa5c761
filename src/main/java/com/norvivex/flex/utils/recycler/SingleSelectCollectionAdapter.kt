/*
 * Adapter that tracks one selected element, refreshing the old and new rows and calling the
 * listener on each select.
 */
package com.norvivex.flex.utils.recycler

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.Volatile

abstract class SingleSelectCollectionAdapter<E: Comparable<E>, VH: RecyclerView.ViewHolder>(

) : CollectionAdapter<E, VH>() {

    var onSelectedListener: ((E?) -> Unit)? = null

    @Volatile
    var selectedElement: E? = null

    /**
     * A null or absent element has index -1, so no row is refreshed for it.
     */
    fun select(element: E?) {
        collection.indexOf(selectedElement)
            .takeIf { it >= 0 }
            ?.also { this.notifyItemChanged(it) }
        collection.indexOf(element)
            .takeIf { it >= 0 }
            ?.also { this.notifyItemChanged(it) }

        selectedElement = element
        onSelectedListener?.invoke(element)
    }

    /**
     * Compares by identity, so an element later replaced through add with an equal copy no longer
     * reads as selected.
     */
    fun isSelected(position: Int): Boolean =
        selectedElement === collection.elementAt(position)
}
