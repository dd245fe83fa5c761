package com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel

/**
 * Compound view that inflates its layout into itself and owns the location list adapter.
 */
open class IndoorDropList(ctx: Context?, attrs: AttributeSet?) : ConstraintLayout(ctx, attrs) {

    val bgPanel: View
    val listContainer: CardView
    val titleText: TextView
    val descrText: TextView
    val homeBtn: ImageButton
    val undoBtn: ImageButton
    val labelBtn: Button

    private val allUiElements: List<View>

    private val indoorItemsAdapter: DropListRecycleAdapter

    init {
        // construction of interface elements
        val view = LayoutInflater.from(ctx).inflate(R.layout.layout_indoor_panel, this)

        bgPanel = view.findViewById(R.id.back_panel)
        listContainer = view.findViewById(R.id.group_droplist_bg)
        titleText = view.findViewById(R.id.text_title)
        descrText = view.findViewById(R.id.text_description)
        homeBtn = view.findViewById(R.id.btn_home_center)
        undoBtn = view.findViewById(R.id.btn_undo)
        labelBtn = view.findViewById(R.id.btn_action)
        // toggleVisibilityAll acts on exactly these views; the RecyclerView is not among them.
        allUiElements =
            listOf(bgPanel, listContainer, titleText, descrText, homeBtn, undoBtn, labelBtn)


        // initialize droplist items list
        indoorItemsAdapter = DropListRecycleAdapter()
        view.findViewById<RecyclerView>(R.id.recycle_droplist)
            .apply {
                layoutManager = LinearLayoutManager(view.context)
                adapter = indoorItemsAdapter
            }
    }

    fun setLocationClickListener(listener: OnLocationClickListener?) {
        indoorItemsAdapter.setLocationClickListener(listener)
    }

    /**
     * Ignored when no loaded item has this level id.
     */
    fun setCurrentLocation(levelId: Int) {
        indoorItemsAdapter.setCurrentLocation(levelId)
    }

    /**
     * Manages drop list visibility on a single global level.
     * Provide true if you need items show up, false - to hide whole block.
     */
    fun toggleVisibilityAll(show: Boolean) {
        // GONE rather than INVISIBLE, so hidden elements release their layout space.
        allUiElements.forEach { it.visibility = if (show) View.VISIBLE else View.GONE }
    }


    /**
     * Fills the list with locations and levels.
     * @param data collection of items to display
     */
    fun setData(data: Collection<LocationWithLevel>) {
        // An empty collection clears the shown rows.
        indoorItemsAdapter.updateData(data)
    }
}
