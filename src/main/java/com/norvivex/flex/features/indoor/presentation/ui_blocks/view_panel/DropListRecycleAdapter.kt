/*
 * Backs a drop list that shows either only the rows of the selected level (collapsed) or every row
 * with the selection pinned first (expanded). updateData and setCurrentLocation change srcItems
 * and selectedLocation, then run CollapsingFilter with the mode name as its query. The filter
 * builds a new list in the background and swaps it into displayedItems before notifying the view.
 * Clicking any row toggles the mode, and a collapse onto another level asks
 * OnLocationClickListener first, keeping the list expanded if it refuses.
 */
package com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel

class DropListRecycleAdapter() : RecyclerView.Adapter<DropListHolder>() {
    /** Defines visibility mode of list items. */
    internal enum class ListMode {
        /** Collapsed list shows only items matched to selected level.*/
        COLLAPSED,

        /** Expanded list shows all available levels. */
        EXPANDED
    }

    /**
     * Ordinals serve as RecyclerView view types: position 0 maps to TOP_ITEM and every other
     * position to OTHER_ITEM.
     */
    internal enum class ListItemType {
        TOP_ITEM,
        OTHER_ITEM
    }

    /** Order corresponds to indexes of level icons in layout */
    internal enum class IconType {
        /**
         * CURRENT_LEVEL's ordinal 0 and OTHER_LEVEL's ordinal 1 are written to the icon drawable's
         * level in bind.
         */
        CURRENT_LEVEL,
        OTHER_LEVEL
    }


    /**
     * Full unfiltered rows, locked on itself because the filter copies it off the main thread.
     */
    private val srcItems = ArrayList<LocationWithLevel>()
    /**
     * Rows the RecyclerView shows, replaced only in publishResults.
     */
    private val displayedItems = ArrayList<LocationWithLevel>()
    /**
     * Null before any data arrives or after empty data.
     */
    private var selectedLocation: LocationWithLevel? = null

    private val displayFilter: CollapsingFilter = CollapsingFilter()
    /**
     * Starts collapsed; its name is the query string passed to the filter.
     */
    private var currentMode: ListMode = ListMode.COLLAPSED

    private var mOnLocationClickListener: OnLocationClickListener? = null


    /**
     * Selects the first source row whose level id matches; an unknown id leaves both the selection
     * and the list untouched. Example: levelId 3 with rows of levels 1 and 3 selects the level-3
     * row and refilters in the current mode.
     */
    fun setCurrentLocation(levelId: Int) {
        val newCurLevel = srcItems.find { it.level?.id != null && it.level!!.id == levelId }
        if (newCurLevel != null) {
            selectedLocation = newCurLevel
            displayFilter.filter(currentMode.name)
        }
    }

    fun setLocationClickListener(listener: OnLocationClickListener?) {
        mOnLocationClickListener = listener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DropListHolder {
        // Any view type other than TOP_ITEM's ordinal falls through to the other-item layout.
        return if (viewType == ListItemType.TOP_ITEM.ordinal)
            HolderTopItem(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.indoor_droplist_item_top, parent, false)
            )
        else
            HolderOtherItem(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.indoor_droplist_item_other, parent, false)
            )
    }

    override fun getItemCount(): Int = displayedItems.size
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ListItemType.TOP_ITEM.ordinal else ListItemType.OTHER_ITEM.ordinal
    }

    override fun onBindViewHolder(holder: DropListHolder, position: Int) {
        holder.bind(displayedItems[position], position)
    }

    /**
     * Keeps the selection on the same level id when the new data still has it, otherwise falls
     * back to the first row. Example: selection on level 5 and new data with levels 2 and 5 keeps
     * the level-5 row; data with levels 2 and 7 selects the level-2 row.
     */
    fun updateData(data: Collection<LocationWithLevel>) {
        synchronized(srcItems) {
            srcItems.clear()
        }
        // Empty data clears srcItems and the selection, then refilters to an empty list.
        if (data.isNotEmpty()) {
            synchronized(srcItems) {
                srcItems.addAll(data)
            }

            // Searches the new rows, so the selection becomes the new object for that level; with
            // nothing selected it matches the first row whose level id is null.
            selectedLocation = srcItems.find {
                it.level?.id == selectedLocation?.level?.id
            }

            if (selectedLocation == null)
                selectedLocation = srcItems[0]

            refreshList()
        } else {
            selectedLocation = null
            refreshList()
        }
    }

    /**
     * Filtering is asynchronous, so displayedItems changes only once publishResults runs.
     */
    private fun refreshList() {
        displayFilter.filter(currentMode.name)
    }


    /////////////////////////////////
    ////        INNER CLASSES
    //////////////////////////
    inner class HolderTopItem(view: View) : DropListHolder(view) {
        val titleView: TextView = view.findViewById(R.id.tv_top_level_title)
        val descriptionView: TextView =
            view.findViewById(R.id.tv_top_level_description)
        val levelNumView: TextView = view.findViewById(R.id.tv_top_level_number)
        val levelIcon: ImageView = view.findViewById(R.id.iv_top_level_icon)

        override fun bind(item: LocationWithLevel, position: Int) {
            titleView.text = item.title
            descriptionView.text = item.description
            levelNumView.text = item.levelNum.toString()

            // The top row always gets the CURRENT_LEVEL drawable level, whatever mode the list is
            // in.
            levelIcon.drawable.level = IconType.CURRENT_LEVEL.ordinal

            // The listener captures the item at the bind position; each rebind installs a fresh
            // one.
            itemView.setOnClickListener(ListItemClickListener(displayedItems[position]))
        }
    }

    inner class HolderOtherItem(view: View) : DropListHolder(view) {
        val levelIcon: ImageView = view.findViewById(R.id.iv_other_level_icon)

        val titleView: TextView = view.findViewById(R.id.tv_other_level_title)
        val descrView: TextView = view.findViewById(R.id.tv_other_level_description)
        val levelNumView: TextView = view.findViewById(R.id.tv_other_level_number)

        override fun bind(item: LocationWithLevel, position: Int) {
            titleView.text = item.title
            descrView.text = item.description
            levelNumView.text = item.levelNum.toString()

            levelIcon.drawable.level = IconType.OTHER_LEVEL.ordinal

            itemView.setOnClickListener(ListItemClickListener(displayedItems[position]))
        }

    }

    /**
     * Filter implementation that handles view mode of the list.
     */
    inner class CollapsingFilter() : Filter() {
        /**
         * Filter runs this off the main thread. A new list is built here from a copy of
         * srcItems, and displayedItems is replaced only in publishResults.
         */
        override fun performFiltering(sequence: CharSequence?): FilterResults {
            val result = FilterResults()

            val items = ArrayList<LocationWithLevel>()
            // The copy is taken under the lock so filtering never iterates srcItems while
            // updateData changes it.
            val source = synchronized(srcItems) { ArrayList(srcItems) }
            // Read once so the whole pass compares against one selection even if it changes
            // meanwhile.
            val selected = selectedLocation

            // collapsed mode: pass only items of the selected level
            if (sequence?.equals(ListMode.COLLAPSED.name) == true) {
                // With no selection, only items whose level id is null pass.
                items.addAll(
                    source.filter { it.level?.id == selected?.level?.id }
                )

            } else
            // expanded mode: selected location on top, then the sorted rest
                if (selected != null) {
                    // With no selection the expanded list stays empty. Rows sharing the
                    // selection's level id are excluded below, so only the selection itself stands
                    // for that level.
                    items.add(0, selected)

                    items.addAll(
                        source.filter { it.level?.id != selected.level?.id }
                            .sortedWith(LocationsComparator(selected))
                    )
                }

            result.values = items
            result.count = items.size
            return result
        }

        /**
         * Filter calls this on the main thread; a null or wrongly typed result keeps the old rows
         * but still notifies.
         */
        override fun publishResults(sequence: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            val items = results?.values as? List<LocationWithLevel>
            if (items != null) {
                displayedItems.clear()
                displayedItems.addAll(items)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Holds the bound item so a click acts on what the row showed, not on a position that may
     * since have changed.
     */
    inner class ListItemClickListener(val item: LocationWithLevel) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Every click flips the mode first; the listener is consulted only on a collapse onto
            // a row whose levelId differs from the selection, and a missing listener counts as
            // refusal. Example: expanded list, click on another level, listener returns false:
            // mode returns to EXPANDED and the selection stays.
            currentMode = if (currentMode == ListMode.EXPANDED) ListMode.COLLAPSED else ListMode.EXPANDED

            if (currentMode == ListMode.COLLAPSED && selectedLocation?.levelId != item.levelId) {
                if (mOnLocationClickListener?.onLocationClick(item) == true)
                    selectedLocation = item
                else
                // prevent toggling list mode if operation returns an error
                    currentMode = ListMode.EXPANDED
            }

            // Runs in every case, so even a refused click refilters the expanded list.
            refreshList()
        }
    }

    /**
     * Provides sorting logic for the list.
     * Put the corresponding parent on first place, then items with lower level number, then greater one.
     */
    class LocationsComparator(
        private val selectedItem: LocationWithLevel
    ) : Comparator<LocationWithLevel> {

        /**
         * Rows in the selected item's locationId sort before all others; within a location, title
         * order decides, then ascending levelNum. Differing titles must both be non-null. Example:
         * selected location A, (A, "Hall", 1) versus (B, "Atrium", 0) returns -1, so the A row
         * comes first.
         */
        override fun compare(o1: LocationWithLevel, o2: LocationWithLevel): Int {
            return when {
                selectedItem.locationId == o1.locationId -> {
                    when {

                        // items of the selected location go first
                        o1.locationId != o2.locationId -> -1
                        // Both rows are in the selected location: titles alphabetically, then
                        // lower level number first.
                        o1.title != o2.title -> o1.title!!
                            .compareTo(o2.title!!)
                        else -> o1.levelNum.compareTo(o2.levelNum)
                    }
                }

                // Mirror case where only the second row is in the selected location, so it returns
                // 1.
                selectedItem.locationId == o2.locationId -> {
                    when {
                        // items of the selected location go first
                        o1.locationId != o2.locationId -> 1
                        o1.title != o2.title -> o2.title!!
                            .compareTo(o1.title!!)
                        // reverse levels numbers too
                        else -> o2.levelNum.compareTo(o1.levelNum)
                    }
                }

                else -> {
                    // Neither row is in the selected location: title order, then level number.
                    when {
                        o1.title != o2.title -> o1.title!!
                            .compareTo(o2.title!!)
                        else -> o1.levelNum.compareTo(o2.levelNum)
                    }
                }
            }
        }
    }
}
