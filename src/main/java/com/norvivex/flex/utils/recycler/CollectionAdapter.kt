/*
 * RecyclerView adapter that is itself a sorted set, delegating set operations to the wrapped
 * collection and notifying the view on each change.
 */
package com.norvivex.flex.utils.recycler

import androidx.recyclerview.widget.RecyclerView
import java.util.NavigableSet
import java.util.TreeSet

abstract class CollectionAdapter<E: Comparable<E>, VH: RecyclerView.ViewHolder>(
    val collection: NavigableSet<E> = TreeSet<E>()
) : RecyclerView.Adapter<VH>(),
    NavigableSet<E> by collection {

    /**
     * Removing first lets the new instance replace one that compares equal, which the sorted set
     * would otherwise keep; returns true even if nothing changed.
     */
    override fun add(element: E): Boolean {
        collection.remove(element)
        collection.add(element)
        this.notifyDataSetChanged()
        return true
    }

    /**
     * The position is taken before removal, while the element is still in the set.
     */
    override fun remove(element: E): Boolean {
        collection.indexOf(element).takeIf { it >= 0 }?.also {
            this.notifyItemRemoved(it)
        }
        return collection.remove(element)
    }

    fun replace(elements: Collection<E>) {
        collection.clear()
        collection.addAll(elements)
        this.notifyDataSetChanged()
    }

    override fun addAll(elements: Collection<E>): Boolean {
        collection.addAll(elements)
        this.notifyDataSetChanged()
        return true
    }

    override fun getItemCount(): Int =
        size

    override fun clear() {
        collection.clear()
        this.notifyDataSetChanged()
    }
}
