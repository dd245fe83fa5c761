/*
 * Shows the user's shortcuts in a grid whose column count depends on orientation and screen width,
 * and acts as the view half of the feature's shortcutsPm presenter. It binds to the presenter in
 * onStart and unbinds in onStop; the presenter supplies the adapter, drag state and empty-pane
 * state through the IShortcutsView methods. Rearranging runs through an ItemTouchHelper driven by
 * DragCallback: each move is forwarded to swapShortcuts, and drag mode is requested by pushing a
 * boolean into dragNDropActive, with the presenter answering through setDragState. The options
 * menu opens the selector, starts rearranging, and toggles a back-key block that is kept in
 * default shared preferences.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_viewer

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.features.my_norvivex.model.DragCallback
import com.norvivex.flex.features.my_norvivex.shortcuts_selector.ShortcutsSelectorView
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.adapter.ShortcutsDecorator

class ShortcutsView : Fragment(), DragCallback.Listener, IShortcutsView {

    companion object {

        const val COLUMNS_PORTRAIT = 2
        const val COLUMNS_SMALL_LANDSCAPE = 3
        const val COLUMNS_LANDSCAPE = 4
        const val MIN_LANDSCAPE_WIDTH_DP = 720

    }

    private val feature = FeatureHelper(MyNorvivexFeature::class.java)
    private var rearrangeButton: MenuItem? = null

    private val dragCallbacker = DragCallback(this)
    private val touchHelper = ItemTouchHelper(dragCallbacker)

    // Remembered so the rearrange button state can be applied once the menu exists
    @Volatile
    private var rearrangeAvailable: Boolean = false


    /********************************************
     ***  LIFE CYCLE
     ********************************************/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_shortcuts, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val columns = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Elvis binds tighter than >=, so a missing width counts as 0. For example, a
            // landscape width of 800dp gives 4 columns, 600dp gives 3, and portrait always gives
            // 2.
            if (activity?.resources?.configuration?.screenWidthDp ?: 0 >= MIN_LANDSCAPE_WIDTH_DP)
                COLUMNS_LANDSCAPE
            else COLUMNS_SMALL_LANDSCAPE
        } else COLUMNS_PORTRAIT

        view.findViewById<RecyclerView>(R.id.rv_shortcuts_recycle_grid)?.apply {
            layoutManager = GridLayoutManager(context, columns, GridLayoutManager.VERTICAL, false)
            // The decorator receives the same column count as the layout manager, so spacing
            // matches the grid.
            addItemDecoration(ShortcutsDecorator(columns, 0))
        }

        // The helper is attached to the grid looked up above, so drags on its items reach
        // dragCallbacker.
        touchHelper.attachToRecyclerView(view.findViewById(R.id.rv_shortcuts_recycle_grid))

        view.findViewById<Button>(R.id.btn_drag_finish)?.setOnClickListener { onDragModeToggle(false) }
        view.findViewById<ImageView>(R.id.ib_add_shortcut)?.setOnClickListener { showItemsSelector() }
    }

    override fun onStart() {
        super.onStart()
        // Binding happens here because the presenter calls back into view methods, and the view
        // already exists at this point.
        feature.use { it.shortcutsPm.bindView(this@ShortcutsView) }
    }

    override fun onStop() {
        super.onStop()
        // Unbinding here stops presenter callbacks while the fragment is not visible.
        feature.use { it.shortcutsPm.unBindView() }
    }


    /********************************************
     ***  MENU
     ********************************************/
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_my_norvivex, menu)

        // Kept so setRearrangeBtnState can enable or disable it later; it stays null until the
        // menu is inflated.
        rearrangeButton = menu.findItem(R.id.action_shortcut_rearrange)

        context?.apply {
            val isBackButtonProhibited = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("shortcuts_block_back", false)
            menu.findItem(R.id.action_shortcut_no_back).isChecked = isBackButtonProhibited

            // Restores the stored back-key block on the view. This also writes the same value back
            // to preferences.
            setBackButtonState(isBackButtonProhibited)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Reapplies the remembered state, because the presenter may have called
        // setRearrangeBtnState before the menu item existed.
        setRearrangeBtnState(rearrangeAvailable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toggle checkable items manually
        (item.takeIf { it.isCheckable })?.apply {
            // The flip happens before the when below, so the no-back branch reads the new checked
            // value.
            setChecked(!isChecked)
        }

        when (item.itemId) {
            R.id.action_shortcut_add_del -> showItemsSelector()
            R.id.action_shortcut_rearrange -> onDragModeToggle(true)
            R.id.action_shortcut_no_back -> setBackButtonState(item.isChecked)
        }

        return super.onOptionsItemSelected(item)
    }


    /********************************************
     ***  DRAG 'N DROP
     ********************************************/
    private fun onDragModeToggle(enabled: Boolean) = feature.use { it.shortcutsPm.dragNDropActive.onNext(enabled) }

    /**
     * Always reports the move as accepted once the presenter has swapped the two positions.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) = true.also {
        feature.use { it.shortcutsPm.swapShortcuts(fromPosition, toPosition) }
    }

    override fun setDragState(enabled: Boolean) {
        view?.findViewById<Button>(R.id.btn_drag_finish)?.visibility = if (enabled) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tv_drag_hint)?.visibility = if (!enabled) View.GONE else View.VISIBLE
        dragCallbacker.dragModeActive = enabled
        // Rearranging from the menu stays disabled while drag mode is on and becomes available
        // again when it ends.
        setRearrangeBtnState(!enabled)
    }

    override fun setRearrangeBtnState(enabled: Boolean) {
        rearrangeAvailable = enabled
        rearrangeButton?.isEnabled = enabled
    }


    /********************************************
     ***  LOCAL VIEW IMPL
     ********************************************/
    private fun setBackButtonState(enabled: Boolean) {
        view?.apply {
            isFocusableInTouchMode = true
            // A key listener only gets events while its view has focus, so the view is made
            // focusable and focused first.
            requestFocus()
            setOnKeyListener(object : View.OnKeyListener {
                // The back key is consumed only while the block is enabled. Each call installs a
                // new listener over the old one.
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?) = keyCode == KeyEvent.KEYCODE_BACK && enabled
            })
        }

        writeSettings(backState = enabled)
    }

    /**
     * Only the values passed as non-null are written; this fragment only ever passes backState.
     */
    private fun writeSettings(pttState: Boolean? = null, backState: Boolean? = null) =
        context?.apply {
            with(PreferenceManager.getDefaultSharedPreferences(this).edit()) {
                pttState?.let { putBoolean("shortcuts_show_ptt_btn", pttState) }
                backState?.let { putBoolean("shortcuts_block_back", backState) }
            }?.apply()
        }


    /********************************************
     ***  INTERFACE
     ********************************************/
    override fun showItemsSelector() {
        fragmentManager
            ?.beginTransaction()
            ?.replace(R.id.cl_shortcuts_root_view, ShortcutsSelectorView())
            ?.commitAllowingStateLoss()
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        // The non-null assertion throws if the presenter calls this while there is no view, for
        // example outside the bound onStart–onStop window.
        view!!.findViewById<RecyclerView>(R.id.rv_shortcuts_recycle_grid)?.apply {
            setAdapter(adapter)
        }
    }

    override fun setEmptyListPaneState(visible: Boolean) {
        view?.findViewById<ConstraintLayout>(R.id.cl_empty_list_pane)
            ?.apply { visibility = if (visible) View.VISIBLE else View.GONE }
    }
}
