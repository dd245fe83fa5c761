/*
 * Shows an emergency button, a "more" button and a fading list of hot buttons, with the layout
 * picked by the DisplayPosition stored in the fragment arguments. On each resume the fragment
 * binds itself to the HotButtonsFeature interactor and keeps the presenter it returns. On pause it
 * unbinds. Taps and context-menu picks go to that presenter, which calls back through
 * IHotButtonsView to set buttons, show or hide the emergency button, expand or collapse the list
 * and show toasts. The contextMenuWasShown flag ties a long press to the tap that follows it.
 */
package com.norvivex.flex.features.hot_buttons.view

import android.animation.Animator
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_UNDEFINED
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.hot_buttons.HotButtonsFeature
import com.norvivex.flex.features.hot_buttons.HotButtonsInteractor.DisplayPosition
import com.norvivex.flex.features.hot_buttons.model.HotButtonModel
import com.norvivex.flex.features.hot_buttons.presenter.HotButtonsPresenter
import com.norvivex.flex.features.hot_buttons.view.adapter.HotButtonsAdapter
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.runOnMainThread

class HotButtonsFragment : BaseFragment(), IHotButtonsView {

    companion object {

        /**
         * Fade length in milliseconds, used by both expand and collapse.
         */
        const val RECYCLER_ANIMATION_DURATION = 250L
        /**
         * Bottom margin in dp under the emergency button for BOTTOM in portrait.
         */
        const val BOTTOM_PADDING_DP = 116
        /**
         * Bottom margin in dp for BOTTOM_SMALL_PADDING, applied in any orientation.
         */
        const val BOTTOM_PADDING_SMALL_DP = 76

        fun getInstance(
            displayPosition: DisplayPosition
        ): HotButtonsFragment =
            HotButtonsFragment()
                .apply {
                    // The key is the enum's simple class name and the value is the constant's
                    // name, which is the pair getDisplayPosition reads back.
                    arguments = Bundle().apply {
                        putString(DisplayPosition::class.java.simpleName, displayPosition.name)
                    }
                }

        /**
         * A null bundle or a missing key gives DEFAULT. An unknown name makes valueOf throw, so
         * the error is passed to CrashSilentHandler and DEFAULT is returned.
         */
        fun getDisplayPosition(
            args: Bundle?
        ): DisplayPosition =
            args?.getString(DisplayPosition::class.java.simpleName, DisplayPosition.DEFAULT.name)
                ?.let { displayPositionString ->
                    try {
                        DisplayPosition.valueOf(displayPositionString)
                    } catch (e: Exception) {
                        CrashSilentHandler(e)
                        DisplayPosition.DEFAULT
                    }
                } ?: DisplayPosition.DEFAULT
    }

    /**
     * When the fragment has no context, this falls back to UNDEFINED and reads as portrait.
     */
    private val isLandscapeMode: Boolean get() =
        (this.context?.resources?.configuration?.orientation ?: ORIENTATION_UNDEFINED) == ORIENTATION_LANDSCAPE

    /**
     * This is null until the first onResume, and every use is a safe call, so events before
     * binding are dropped.
     */
    private var presenter: HotButtonsPresenter? = null
    /**
     * Starts true so that the first tap reaches the presenter.
     */
    private var contextMenuWasShown: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        when (getDisplayPosition(arguments)) {
            // HIDDEN returns no view, so onViewCreated never runs and the requireView calls below
            // are never reached. Both bottom positions share one layout and differ only in the
            // margin set later.
            DisplayPosition.DEFAULT ->
                inflater.inflate(R.layout.fragment_hot_buttons, container, false)
            DisplayPosition.BOTTOM ->
                inflater.inflate(R.layout.fragment_hot_buttons_bottom, container, false)
            DisplayPosition.BOTTOM_SMALL_PADDING ->
                inflater.inflate(R.layout.fragment_hot_buttons_bottom, container, false)
            DisplayPosition.HIDDEN ->
                null
        }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Emergency button
        view.findViewById<FrameLayout>(R.id.hotEmergencyButton).setOnClickListener { onEmergencyClick() }
        registerForContextMenu(view.findViewById(R.id.hotEmergencyButton))
        // Adjust layout position
        val isBottom = (getDisplayPosition(arguments) == DisplayPosition.BOTTOM)
        // The large margin is added only for BOTTOM in portrait. In landscape, BOTTOM gets no
        // extra margin.
        val addBottomPadding = isBottom && !isLandscapeMode
        val useSmallBottomPadding = (getDisplayPosition(arguments) == DisplayPosition.BOTTOM_SMALL_PADDING)

        // Recycler
        view.findViewById<RecyclerView>(R.id.hotButtonsRecycler).let {
            val recyclerLayoutManager =
                LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, isBottom || useSmallBottomPadding)
            it.layoutManager = recyclerLayoutManager
        }

        // Only ConstraintLayout params are changed, and the left, top and right margins are kept.
        // Without a context, nothing is changed.
        if (useSmallBottomPadding) {
            this.context?.resources?.displayMetrics?.let {
                // The pixel value used as the bottom margin.
                val bottomMarginPx = Utils.dpToPx(it, BOTTOM_PADDING_SMALL_DP)
                val btn = requireView().findViewById<View>(R.id.hotEmergencyButton)
                val params = btn.layoutParams
                if (params is ConstraintLayout.LayoutParams) {
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMarginPx)
                }
            }
        } else if (addBottomPadding) {
            this.context?.resources?.displayMetrics?.let {
                val bottomMarginPx = Utils.dpToPx(it, BOTTOM_PADDING_DP)
                val btn = requireView().findViewById<View>(R.id.hotEmergencyButton)
                val params = btn.layoutParams
                if (params is ConstraintLayout.LayoutParams) {
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMarginPx)
                }
            }
        }

        // More button
        view.findViewById<ImageView>(R.id.hotMoreButton).setOnClickListener { toggleRecyclerVisibility() }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        // The presenter is asked on every long press. A null presenter or an empty list leaves the
        // menu unfilled and clears the flag.
        val items: List<String>? = presenter?.onEmergencyLongClick()
        if (v == requireView().findViewById<FrameLayout>(R.id.hotEmergencyButton) &&
            items != null &&
            items.isNotEmpty()) {

            // Item ids are list indexes, but selection is matched by title below.
            menu.clear()
            items.forEachIndexed { i, s -> menu.add(Menu.NONE, i, Menu.NONE, s) }
            contextMenuWasShown = true
        } else {
            // The next tap is swallowed once, so a long press that showed no menu does not also
            // count as a click.
            contextMenuWasShown = false
        }
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(
        item: MenuItem
    ): Boolean {
        // The channel is passed as the item's title text, not its id.
        presenter?.onEmergencyChannelSelected(item.title.toString())
        return super.onContextItemSelected(item)
    }

    /**
     * If the flag is false, this tap only resets it, so the following tap reaches the presenter
     * again.
     */
    private fun onEmergencyClick() {
        if (contextMenuWasShown) {
            presenter?.onEmergencyClick()
        } else {
            contextMenuWasShown = true
        }
    }

    private fun toggleRecyclerVisibility() {
        // Taps are ignored while the recycler reports running item animations.
        if (requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).isAnimating) {
            return
        }

        if (requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).visibility == View.VISIBLE) {
            collapse()
        } else {
            expand()
        }
    }

    // View impl

    override fun enableEmergencyButton(
        enable: Boolean,
        level: Int
    ) {
        requireView().findViewById<FrameLayout>(R.id.hotEmergencyButton).visibility = if (enable) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.hotEmergencyImage).setImageLevel(level)
    }

    override fun setButtons(
        buttons: List<HotButtonModel>
    ) {
        // A new adapter is built for every list. An empty list hides the "more" button and
        // collapses the list, so it cannot be reopened.
        requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).adapter = HotButtonsAdapter(buttons)
        if (buttons.isEmpty()) {
            requireView().findViewById<ImageView>(R.id.hotMoreButton).visibility = View.GONE
            collapse()
        } else {
            requireView().findViewById<ImageView>(R.id.hotMoreButton).visibility = View.VISIBLE
        }
    }

    override fun expand() {
        requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).let { recycler ->
            if ((recycler.adapter?.itemCount ?: 0) > 0) {
                recycler.scheduleLayoutAnimation()
                // Alpha is set to 0 before the view is shown so it fades in from transparent
                // instead of flashing at full opacity.
                recycler.alpha = 0f
                recycler.visibility = View.VISIBLE
                recycler.animate()
                    .alpha(1f)
                    .setDuration(RECYCLER_ANIMATION_DURATION)
                    .setListener(null)
            }
        }
    }

    override fun collapse() {
        // A list that is already GONE is not animated again.
        if (requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).visibility != View.GONE) {
            requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).animate()
                .alpha(0f)
                .setDuration(RECYCLER_ANIMATION_DURATION)
                .setListener(object : Animator.AnimatorListener {

                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {
                        requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).visibility = View.GONE
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).visibility = View.VISIBLE
                    }
                })

            // The list is marked GONE right away so a visibility check (as in
            // toggleRecyclerVisibility) sees it collapsed at once. The listener shows it during
            // the fade and hides it at the end or on cancel.
            requireView().findViewById<RecyclerView>(R.id.hotButtonsRecycler).visibility = View.GONE
        }
    }

    override fun notifyUser(
        msgResId: Int
    ) {
        // Posted to the main thread so the presenter can call this from any thread. If the
        // fragment is detached, no toast appears.
        runOnMainThread {
            context?.let { Toast.makeText(it, msgResId, Toast.LENGTH_SHORT).show() }
        }
    }

    // Lifecycle

    override fun onResume() {
        super.onResume()

        // A presenter is fetched again on every resume, and `use` closes the helper afterwards.
        FeatureHelper(HotButtonsFeature::class.java).use { helper ->
            presenter = helper.interactor.bindView(this)
        }
    }

    override fun onPause() {
        // Unbinds before super.onPause. The presenter field is kept and not set to null.
        FeatureHelper(HotButtonsFeature::class.java).use { helper -> helper.interactor.unbindView() }
        super.onPause()
    }
}
