/*
 * Shows the call history list in a pull-to-refresh RecyclerView and passes user actions to the
 * presenter reached through historyFeature. The presenter is bound in onResume and unbound in
 * onPause, and it receives this fragment as the IHistoryListFragment it drives. Setting an adapter
 * also wires swipe-to-delete. An undo snackbar then reports to the presenter either a cancel or
 * how it was dismissed. The options menu cycles the adapter's call type filter and keeps the
 * item's icon and title in step with it.
 */
package com.norvivex.flex.features.history_list.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.norvivex.flex.R
import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.history_list.HistoryListFeature
import com.norvivex.flex.features.history_list.view.adapter.HistoryListAdapter
import com.norvivex.flex.features.history_list.view.adapter.IHistoryListAdapter
import com.norvivex.flex.features.history_list.view.adapter.SwipeDeleteCallback
import com.norvivex.flex.utils.runOnMainThread

class HistoryListFragment : BaseFragment(), IHistoryListFragment {

    override var adapter: HistoryListAdapter? = null
        set(value) {
            field = value

            // The setter calls requireView, so it may only be assigned while the fragment has a
            // view; otherwise it throws IllegalStateException.
            requireView().findViewById<RecyclerView>(R.id.history_listv)?.adapter = value

            if (requireView().findViewById<RecyclerView>(R.id.history_listv) != null && value != null) {
                // A new SwipeDeleteCallback is built around the new adapter, so swipes act on the
                // list being shown.
                val callbackSwipe = SwipeDeleteCallback(value)
                val itemTouchHelperSwipe = ItemTouchHelper(callbackSwipe)
                itemTouchHelperSwipe.attachToRecyclerView(requireView().findViewById(R.id.history_listv))
            }
        }

    /**
     * Set in onCreate by casting the activity, so the hosting activity must implement
     * IFragmentPopper or the cast throws.
     */
    lateinit var mPopper: IFragmentPopper
    override val appCompActivity: AppCompatActivity?
        get() = activity as? AppCompatActivity
    /**
     * Null until the first deletion, then kept and reused for every later deletion.
     */
    private var cancelSnackbar: Snackbar? = null

    private val historyFeature = FeatureHelper<HistoryListFeature>(HistoryListFeature::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPopper = activity as IFragmentPopper
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.history_list, container, false) as SwipeRefreshLayout
        inflatedView.setOnRefreshListener {
            // A pending undo snackbar is dismissed and the presenter is told false, as for a
            // timeout, before the refresh is requested.
            cancelSnackbar?.dismiss()

            historyFeature.use {
                it.manager.presenter.onDeleteMsgDismissed(false)
                it.manager.presenter.onSwipeRefresh(this@HistoryListFragment)
            }
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)

        return inflatedView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<RecyclerView>(R.id.history_listv)) {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.history_listv).context, DividerItemDecoration.VERTICAL))
        }
    }

    override fun showProgress(on: Boolean) {
        // Posted through runOnMainThread because views may only be changed on the main thread.
        runOnMainThread {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = on
        }
    }

    override fun notifyUser(@StringRes textRes: Int) {
        runOnMainThread {
            context?.let { context ->
                if (textRes != 0) {
                    Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun showDeleteSnackbar(@StringRes textRes: Int) {
        // The snackbar is built only once, so textRes is read only on the first call; later calls
        // re-show the same text.
        if (cancelSnackbar == null) {
            // 0 is the interface default and selects the standard deletion text.
            val text = if (textRes == 0) R.string.t_history_entry_deleted else textRes
            // LENGTH_INDEFINITE is replaced straight away by setDuration, so the bar times out
            // after 5000 ms.
            cancelSnackbar = Snackbar.make(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), text, Snackbar.LENGTH_INDEFINITE)
                .setDuration(DELETE_SNACKBAR_DURATION)
                .setAction(android.R.string.cancel) {
                    historyFeature.use { it.manager.presenter.onDeletionCancelled() }
                }
                .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        // Swipe and timeout report false. The cancel action reports nothing here,
                        // because its click handler already called onDeletionCancelled. Any other
                        // reason, such as a manual or consecutive dismissal, reports true.
                        when (event) {
                            DISMISS_EVENT_SWIPE, DISMISS_EVENT_TIMEOUT -> historyFeature.use { it.manager.presenter.onDeleteMsgDismissed(false) }
                            DISMISS_EVENT_ACTION -> Unit // do nothing here -> manual deletion cancellation
                            else -> historyFeature.use { it.manager.presenter.onDeleteMsgDismissed(true) }
                        }
                    }
                })
        }
        cancelSnackbar?.show()
    }

    override fun scrollToTop() {
        requireView().findViewById<RecyclerView>(R.id.history_listv)?.smoothScrollToPosition(0)
    }

    override fun onResume() {
        // When the missed-calls argument is set, the history is updated before the presenter is
        // bound.
        val toMissedCalls = arguments?.getBoolean(ARG_TO_MISSED_CALLS, false) == true
        historyFeature.use {
            // A snackbar left over from before the pause is dismissed, which fires the dismissal
            // callback above.
            if (cancelSnackbar?.isShown == true) cancelSnackbar?.dismiss()
            if (toMissedCalls) {
                it.updateHistory()
            }
            it.manager.presenter.bindView(this)
        }

        super.onResume()
    }

    override fun onPause() {
        historyFeature.use { it.manager.presenter.unbindView(this) }

        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_history, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val toMissedCalls = arguments?.getBoolean(ARG_TO_MISSED_CALLS, false) == true
        historyFeature.use {
            // The argument is removed once the presenter returns true, so later menu preparations
            // and resumes no longer read it as a missed-calls request.
            if (it.manager.presenter.onPrepareOptionsMenu(menu, toMissedCalls))
                arguments?.remove(ARG_TO_MISSED_CALLS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The presenter is notified for every item, before the item id is checked.
        historyFeature.use { it.manager.presenter.onOptionsItemSelected() }

        return when (item.itemId) {
            R.id.action_show_all -> {
                // Cycles GROUP to INDIVIDUAL to MISSED and back to GROUP. A null adapter or
                // selection also yields GROUP. Entering MISSED first calls
                // markAllUajEntriesAsRead.
                val newType = when (adapter?.callSwitchSelected) {
                    IHistoryListAdapter.CallType.GROUP -> IHistoryListAdapter.CallType.INDIVIDUAL
                    IHistoryListAdapter.CallType.INDIVIDUAL -> {
                        historyFeature.use { it.manager.presenter.markAllUajEntriesAsRead() }
                        IHistoryListAdapter.CallType.MISSED
                    }
                    else -> IHistoryListAdapter.CallType.GROUP
                }

                adapter?.callSwitchSelected = newType
                // Both the icon level and the title follow the enum's ordinal, so they depend on
                // its declaration order. Ordinal 1 picks the hide-group title, 2 the missed-calls
                // title, and anything else the show-group title.
                item.icon?.level = newType.ordinal
                item.setTitle(
                    when (newType.ordinal) {
                        1 -> R.string.action_history_hide_group_calls
                        2 -> R.string.action_history_missed_calls
                        else -> R.string.action_history_show_group_calls
                    }
                )

                true
            }

            else -> false
        }
    }

    companion object {
        /**
         * In milliseconds, as setDuration expects, so 5000 is five seconds.
         */
        private const val DELETE_SNACKBAR_DURATION = 5000
        const val ARG_TO_MISSED_CALLS = "toMissedCalls"
    }

}
