/*
 * Shows the task tree of the EMC feature as one level at a time in a RecyclerView. From there the
 * user can open a task's subtasks and go back up, select a task to show its actions in a toolbar
 * action mode, filter a level by status, and open dialogs to create a task or change its status.
 * Data flows one way. onResume binds this fragment to the feature's main task presenter and asks
 * for the list. The presenter calls back through onTaskListUpdated, onTaskUpdated and
 * onTaskRemoved. Each IOrder is wrapped into an Issue that carries its details holder and its
 * action list, and is then pushed into the adapter. The presenter's currentRoot and selectedItemId
 * hold the navigation state across reloads. checkArguments must run before initRecyclerAdapter so
 * that the adapter starts at the right parent level.
 */
package com.norvivex.flex.features.emc.view

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.norvivex.connectiongateway.IssueUtil
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.NorvivexTitle
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.ContextRunnable
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IActionSource
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.OnBackClickListener
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.features.emc.presenter.ITaskEvents
import com.norvivex.flex.features.emc.view.adapter.Issue
import com.norvivex.flex.features.emc.view.adapter.IssueListAdapter
import com.norvivex.flex.features.emc.view.adapter.OnIssueClickListener
import com.norvivex.flex.features.emc.view.details_issue.IssueDetailsFragment
import com.norvivex.flex.features.emc.view.dialogs.ChangeStatusDialogFragment
import com.norvivex.flex.features.emc.view.dialogs.NewIssueDialogFragment
import com.norvivex.flex.features.emc.view.dialogs.StatusTaskFilterDialog
import com.norvivex.flex.features.signature.CanAttachSignature
import com.norvivex.flex.features.signature.CaptureSignature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

/**
 * Implements ITaskEvents, so the presenter can push list, update, removal and error events, but
 * only between onResume (bindView) and onPause (unbindView).
 */
class TaskListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, ITaskEvents {

    //region Fields
    private var mSwipeRefresh: SwipeRefreshLayout? = null

    /**
     * Keeps the state passed to onCreateView, so restoreSelectedItem can restore the saved scroll
     * position after the first list update.
     */
    private var mBundleState: Bundle? = null

    private var mUserListView: RecyclerView? = null

    private var mCallback: OnActionCallback? = null

    /**
     * Toolbar action mode that shows either the current root task with the filter action or the
     * selected task with its own actions.
     */
    private var mSelectedActionMode: FeatureActionMode? = null

    private var mFeatureManager: FeatureManager? = null

    private var mFeature: EmcFeature? = null

    private lateinit var mLayoutManager: LinearLayoutManager

    /**
     * These two flags exist only for toolbar icon highlighting while a dialog is open;
     * onPrepareOptionsMenu reads them after each invalidateOptionsMenu.
     */
    private var selectedFilter = false
    private var selectedNewTask = false

    /**
     * Assigned in initRecyclerAdapter during onCreateView and used by every later selection,
     * filter and update step.
     */
    private lateinit var mIssueAdapter: IssueListAdapter

    /**
     * Holds the tick subscription from subscribeToTickUpdate; cleared in onDestroyView.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Reported to the activity through onBackClickEnabled. Set false when a task is selected. In
     * restoreSelectedItem, when a root exists, it becomes true only if that root's id is 0. Reset
     * to true when a selection is dropped with no root.
     */
    private var isBackClickEnabled = true

    //endregion

    //region LifeCycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBundleState = savedInstanceState
        val view = inflater.inflate(R.layout.order_list, container, false)
        mSwipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.apply {
            setOnRefreshListener(this@TaskListFragment)
        }

        // The feature may be null; most later calls then become no-ops through safe calls.
        mFeatureManager = ServiceManagers.get<FeatureManager>(FeatureManager::class.java)
        mFeature = mFeatureManager!!.getFeature(EmcFeature::class.java)

        mUserListView = view.findViewById<View>(R.id.emc_task_list) as RecyclerView
        // Must precede initRecyclerAdapter, because it can move the presenter's current root, and
        // the adapter takes its initial parent id from that root.
        checkArguments()
        initRecyclerAdapter()
        subscribeToTickUpdate()
        initActions()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the first visible row under "manager"; restoreSelectedItem scrolls back to it and
        // removes the key so it applies once.
        outState.putInt("manager", mLayoutManager.findFirstVisibleItemPosition())
    }

    /**
     * The swipe gesture asks for the list with true, while navigation in softRefresh and
     * updateTaskList passes false; what the flag changes is up to getTaskList.
     */
    override fun onRefresh() {
        mSwipeRefresh?.isRefreshing = true
        mFeature?.mainTasksPresenter?.getTaskList(true)
    }

    private fun softRefresh() {
        mSwipeRefresh?.isRefreshing = true
        mFeature?.mainTasksPresenter?.getTaskList(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    //endregion
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_emc, menu)
    }

    /**
     * Runs again after every invalidateOptionsMenu, which newIssue and setFilters trigger when
     * their dialogs open and close, so the icons track the dialog state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val newTask = menu.findItem(R.id.new_task)
        val filterItem = menu.findItem(R.id.set_filters)
        context?.let {
            val settings = Settings(it)
            if (settings.isEmcEnhancedFloor){
                menu.removeItem(R.id.new_task)
            }
        }
        newTask?.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener newIssue()
        }
        filterItem?.setOnMenuItemClickListener { return@setOnMenuItemClickListener setFilters() }

        if (selectedFilter) {
            filterItem?.setIcon(R.drawable.ic_task_sort_selected)
        } else {
            filterItem?.setIcon(R.drawable.ic_task_sort)
        }
        context?.let {c ->
            val drawable = newTask?.icon
            if (selectedNewTask) {
                // mutate() gives this menu icon its own drawable state, so the color filter does
                // not tint other users of the same drawable resource.
                drawable?.mutate()?.setColorFilter(ContextCompat.getColor(c, R.color.green_3), PorterDuff.Mode.SRC_IN)
            } else {
                drawable?.mutate()?.setColorFilter(ContextCompat.getColor(c, R.color.green_5), PorterDuff.Mode.SRC_IN)
            }
            newTask?.setIcon(drawable)
        }
    }

    /**
     * Marks the new-task icon as active until the dialog's onClose resets it; returning true
     * consumes the menu click.
     */
    private fun newIssue(): Boolean {
        selectedNewTask = true
        activity?.invalidateOptionsMenu()
        val dialog = NewIssueDialogFragment()
        dialog.setDialogListener(object : NewIssueDialogFragment.OnDialogListener{
            override fun onClose() {
                selectedNewTask = false
                activity?.invalidateOptionsMenu()
            }
        })
        dialog.show(fragmentManager!!, NewIssueDialogFragment::class.java.name)
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnActionCallback, otherwise this cast throws when the
        // fragment attaches.
        mCallback = activity as OnActionCallback
        // Routes the activity's back handling into onBackClick and lets the activity query
        // isBackClickEnabled.
        mCallback?.setOnBackClickListener(object : OnBackClickListener {
            override fun onBackClick() {
                this@TaskListFragment.onBackClick()
            }

            override fun onBackClickEnabled(): Boolean {
                return isBackClickEnabled
            }
        })
    }

    //region Core
    private fun updateTaskList() {
        // Refresh path used on every resume: checkFeature runs first, then the spinner is shown
        // until onTaskListUpdated or onSomeError stops it.
        mFeature?.checkFeature()
        mSwipeRefresh?.isRefreshing = true

        mFeature?.mainTasksPresenter?.getTaskList(false)
    }

    //region TOOLBAR
    private fun initActions() {
        // The callback forwards title changes and chosen actions to the activity and refreshes the
        // action mode after an action; back-listener registration through it is ignored. The close
        // listener turns a user close into a back press, but only while the fragment is resumed.
        mSelectedActionMode = FeatureActionMode(activity as AppCompatActivity?,
                object : OnActionCallback {
                    override fun setOnBackClickListener(onBackClickListener: OnBackClickListener?) {

                    }

                    override fun onTitleChange(title: NorvivexTitle?) {
                        (activity as OnActionCallback).onTitleChange(title)
                    }

                    override fun onActionSelected(action: IAction?) {
                        (activity as OnActionCallback).onActionSelected(action)
                        mSelectedActionMode?.invalidate()
                    }
                },
                object : FeatureActionMode.OnCloseListener {
                    override fun onClose() {
                        if (isResumed) {
                            activity?.onBackPressed()
                        }
                    }
                })

        mSelectedActionMode?.withFeaturesActions = false

        // When the fragment reopens inside a subtree, the root task is shown in the action mode
        // right away, with the filter action.
        val currentRoot = mFeature?.mainTasksPresenter?.currentRoot

        if (currentRoot != null) {
            setSelectedItemActionMode(currentRoot, currentRoot.subject)
        }
    }

    /**
     * The action source is replaced 50 ms later on the current thread's looper, not immediately,
     * so a setSelectedItem posted just before can be overridden by this one, and the other way
     * round, depending on post order.
     */
    private fun setSelectedItemActionMode(item: Any?, itemTitle: String?) {
        Handler().postDelayed(object : Runnable {
            override fun run() {

                mSelectedActionMode?.clearActionSource()
                mSelectedActionMode?.addActionSource(object : IActionSource {
                    override fun getActions(`object`: Any?): ArrayList<IAction> {
                        return filterAction
                    }
                })

                mSelectedActionMode?.selectItem(item, itemTitle)
            }
        }, 50)

    }
    //endregion

    //region ADAPTER
    private fun stepBack() {
        // Moves up one level. The task being left is stored as selectedItemId, so
        // restoreSelectedItem highlights it in the parent's list. Example: root 42 with parent 7
        // leads to selection 42, adapter parent 7, the filter of level 7, root 7 and a refresh;
        // because 7 > 0, task 7 is shown in the action mode. With parent 0, the action mode is
        // left as it is here.
        val currentRoot = mFeature?.mainTasksPresenter?.currentRoot
        val parentId = currentRoot?.getParentId() ?: 0

        if (currentRoot != null) {
            mFeature?.mainTasksPresenter?.selectedItemId = currentRoot.id
        }

        mIssueAdapter.clearSelectItem()
        mIssueAdapter.updateParentId(parentId)

        val presenter = mFeature?.mainTasksPresenter

        if (presenter != null) {
            mIssueAdapter.setFilter(presenter.getCurrentFilter(parentId))
        }
        mFeature?.mainTasksPresenter?.setCurrentRoot(parentId)
        softRefresh()

        if (parentId > 0) {
            val newRoot = mFeature?.mainTasksPresenter?.currentRoot
            setSelectedItemActionMode(newRoot, newRoot?.subject)
        }
    }

    /**
     * Moves into the subtasks of the given task. closeWithoutCallback avoids the close listener,
     * which would otherwise fire a back press, before the new root is shown in the action mode.
     */
    private fun stepNext(issue: IOrder) {
        mFeature?.mainTasksPresenter?.setCurrentRoot(issue.id)

        mIssueAdapter.clearSelectItem()
        mIssueAdapter.updateParentId(issue.id)
        val presenter = mFeature?.mainTasksPresenter

        if (presenter != null) {
            mIssueAdapter.setFilter(presenter.getCurrentFilter(issue.id))
        }

        mSelectedActionMode?.closeWithoutCallback()
        softRefresh()
        val currentRoot = mFeature?.mainTasksPresenter?.currentRoot
        setSelectedItemActionMode(currentRoot, currentRoot?.subject)
    }

    /**
     * An "id_changed_task" argument jumps to the level that holds that task and marks the task as
     * selected. If the task is not found, the root becomes 0. The arguments are cleared so the
     * jump is not repeated when the view is recreated.
     */
    private fun checkArguments() {
        val arguments = arguments

        if (arguments != null) {
            if (arguments.containsKey("id_changed_task")) {
                val issue = mFeature?.manager?.getIssueById(arguments.getInt("id_changed_task"))
                val parentId = issue?.parentId ?: 0

                if (issue != null) {
                    mFeature?.mainTasksPresenter?.selectedItemId = issue.id
                }
                mFeature?.mainTasksPresenter?.setCurrentRoot(parentId)
            }
            arguments.clear()
        }
    }

    /**
     * The adapter starts at the current root's id, or 0 at the top level.
     */
    private fun initRecyclerAdapter() {

        val currentRoot = mFeature?.mainTasksPresenter?.currentRoot
        val parentId = currentRoot?.id ?: 0


        mIssueAdapter = IssueListAdapter(object : OnIssueClickListener {
            // A subtree level that becomes empty steps back automatically; at the top level (id 0)
            // nothing happens.
            override fun onEmptyIssueList() {
                val id = mFeature?.mainTasksPresenter?.currentRoot?.id ?: 0
                if (id > 0){
                    stepBack()
                }
            }

            override fun onDropSelected() {
                dropSelectToolbar()
            }

            override fun onIssueClick(issue: Issue) {
                val order = issue.order ?: return
                val id = order.id
                setSelectedItem(id)
            }
        }, parentId, mFeature)

        mUserListView?.adapter = mIssueAdapter
        mLayoutManager = LinearLayoutManager(context)

        mUserListView?.layoutManager = mLayoutManager
        val itemAnimator = mUserListView!!.itemAnimator as SimpleItemAnimator
        // Turns off the change crossfade, so in-place item updates from insertOrUpdateItem rebind
        // without that animation.
        itemAnimator.supportsChangeAnimations = false

    }
    //endregion

    override fun onResume() {
        super.onResume()
        // Binding here and unbinding in onPause means the presenter's events reach this fragment
        // only while it is resumed.
        mFeature?.mainTasksPresenter?.bindView(this)
        updateTaskList()
    }

    override fun onPause() {
        super.onPause()
        mFeature?.mainTasksPresenter?.unbindView()
    }

    /**
     * Each emission of the presenter's timer subject requests the list with true, the same as a
     * swipe refresh. Errors go to CrashSilentHandler. The subscription is only made if the
     * presenter exists when the view is created.
     */
    private fun subscribeToTickUpdate() {
        mFeature?.mainTasksPresenter?.let {
            mCompositeDisposable.add(
                    it.mUpdateByTimeSubject.subscribeOn(Schedulers.io())
                            .subscribe(
                                    { mFeature?.mainTasksPresenter?.getTaskList(true) },
                                    { throwable -> CrashSilentHandler(throwable) }
                            )
            )
        }
    }

    /**
     * The back flag is disabled first, even when the id is not found in the adapter. The id is
     * stored in the presenter so restoreSelectedItem can apply it again after a reload. The list
     * scrolls at once to put the task at the top, and the action mode switches to the task's
     * actions 50 ms later.
     */
    private fun setSelectedItem(issueId: Int) {
        isBackClickEnabled = false
        val item = mIssueAdapter.getIssueById(issueId)
        if (item == null || item.order == null) {
            return
        }

        val order = item.order    ?: return

        mFeature?.mainTasksPresenter?.selectedItemId = order.id
        Handler().postDelayed(object : Runnable {
            override fun run() {
                mSelectedActionMode?.clearActionSource()
                mSelectedActionMode?.addActionSource(object : IActionSource {
                    override fun getActions(`object`: Any?): ArrayList<IAction> {
                        return item.actionsList
                    }
                })

                mSelectedActionMode?.selectItem(item.order, "")
            }
        }, 50)

        val scrollTo = mIssueAdapter.getIssuePosition(item)
        mLayoutManager.scrollToPositionWithOffset(scrollTo, 0)
    }

    /**
     * Called after each successful adapter update. The saved scroll position is applied once. If
     * the adapter accepts the stored selected id, setSelectedItem runs again, which also sets the
     * back flag false; otherwise the highlight is cleared.
     */
    private fun restoreSelectedItem() {
        mBundleState?.let {
            if (it.containsKey("manager")) {
                val lastScreen = it.getInt("manager")
                mLayoutManager.scrollToPositionWithOffset(lastScreen, 0)
                mBundleState?.remove("manager")
            }
        }


        val presenter = mFeature?.mainTasksPresenter
        presenter?.let { usPresenter ->
            val currentRoot = usPresenter.currentRoot
            if (currentRoot != null) {
                isBackClickEnabled = currentRoot.id == 0
            }
            if (mIssueAdapter.setSelectedItem(usPresenter.selectedItemId)) {
                setSelectedItem(usPresenter.selectedItemId)
            } else {

                mIssueAdapter.clearSelectItem()
            }
        }
    }

    /**
     * clear() disposes the subscriptions but keeps the composite usable, so a recreated view can
     * subscribe again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mSelectedActionMode?.clearActionSource()
        mSelectedActionMode?.release()
        mCompositeDisposable.clear()
    }

    /**
     * Inflates a fresh order_details view for each order. Returns null when the fragment has no
     * context or activity, and the caller then skips that order.
     */
    private fun createDetailViewHolder(order: IOrder): DetailsViewHolder? {
        val context = context ?: return null
        val view = LayoutInflater.from(context).inflate(R.layout.order_details, mUserListView, false)
                ?: return null

        val activity = activity ?: return null

        return DetailsViewHolder(activity, view, object : OnCustomFieldClickListener {
            // Custom field clicks in the details holder are ignored.
            override fun onCustomFieldClick(task: IOrder?, fieldName: String) {}
        }, order)
    }

    private fun showChangeStatusDialog(order: IOrder) {
        val dialog = ChangeStatusDialogFragment()
        dialog.setIdOrder(order.id)
        dialog.show(fragmentManager!!, ChangeStatusDialogFragment::class.java.name)
    }

    /**
     * Builds the per-task actions. Change status is offered when the enhanced-floor setting is
     * off, or for a leaf with status 1; the condition parses as !floor || (leaf && status 1).
     * Details is added whenever the feature and its manager exist. Signature needs
     * CanAttachSignature, a status other than 5 or 3, no children, and either the setting off or
     * status 2. Example: with the setting on, a leaf with status 2 gets details and signature but
     * not change status.
     */
    private fun initIssueActions(order: IOrder): ArrayList<IAction> {
        val actionsList = ArrayList<IAction>()
        val feature = mFeature

        if (feature != null && feature.manager != null) {
            if (!Settings(context!!).isEmcEnhancedFloor
                    || order.childrenId.isEmpty() && order.statusId == 1) {

                actionsList.add(FeatureUtils.newAction(R.string.feature_emc_change_status,
                        R.drawable.ic_change_task_status, 500, false,
                        EmcFeature::class.java, object : ContextRunnable {
                    override fun run(context: Context) {
                        showChangeStatusDialog(order)
                    }
                }))
            }

            val detailsIssueFragment = IssueDetailsFragment::class.java.name
            // The details action opens IssueDetailsFragment with the bundle the presenter builds
            // for this order; its runnable does nothing.
            val fragmentArgs = feature.mainTasksPresenter?.getDetailsIssueFragmentBundle(order)

            actionsList.add(FeatureUtils.newAction(R.string.show_details_task, R.drawable.ic_detail_task,
                    500, false, FeatureUtils.newFragment(
                    detailsIssueFragment,
                    fragmentArgs,
                    true,
                    false),
                    null,
                    EmcFeature::class.java, object : ContextRunnable{
                override fun run(c: Context) {}
            }))

            if (order is CanAttachSignature
                    && order.statusId != 5 && order.statusId != 3
                    && (order.childrenId == null || order.childrenId.isEmpty())
                    && (!Settings(context!!).isEmcEnhancedFloor || order.statusId == 2)) {
                actionsList.add(FeatureUtils.newAction(R.string.feature_signature_title,
                        R.drawable.selector_action_signature, true, EmcFeature::class.java, object : ContextRunnable {
                    override fun run(context: Context) {
                        val intent = Intent(context, CaptureSignature::class.java)
                        intent.putExtra("signature.extra.attacher_feature", order.attacher)
                        intent.putExtra("signature.extra.enable_resolve", order.childrenId == null || order.childrenId.isEmpty())
                        intent.putExtra("signature.extra.attach_id", order.id)
                        // The in-progress time is taken from the custom field
                        // "grut_in_progress_from" and added only when the field exists, has a
                        // value and IssueUtil.getDateOrNull parses it.
                        order.customFields.firstOrNull { it.name == "grut_in_progress_from" }?.let {
                            it.value?.let { time ->
                                IssueUtil.getDateOrNull(time)?.let { inProgressTime ->
                                    intent.putExtra("signature.extra.in_progress_from", inProgressTime)
                                }
                            }
                        }
                        // The new-task flag lets startActivity succeed when the context passed to
                        // run is not an Activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                }))
            }
        }

        // The subtasks action depends only on children being present, so it is added even when the
        // feature or manager checks above fail.
        if (order.childrenId != null && !order.childrenId.isEmpty()) {
            actionsList.add(getSubtasksAction(order))
        }

        return actionsList
    }

    /**
     * Builds a new single-action list on each access; the root task's action mode uses it, so that
     * level only offers filtering.
     */
    internal val filterAction: ArrayList<IAction>
        get() {
            val actions = ArrayList<IAction>()

            actions.add(FeatureUtils.newAction(R.string.filter_by_status,
                    R.drawable.ic_task_sort, false,
                    EmcFeature::class.java, object : ContextRunnable{
                override fun run(c: Context) {
                    this@TaskListFragment.setFilters()
                }
            }))

            return actions
        }

    /**
     * Filters are kept per level, keyed by the current root id (0 at the top). A selection is
     * stored in the presenter and applied to the adapter at once, without a reload. selectedFilter
     * highlights the toolbar icon until the dialog closes.
     */
    private fun setFilters() : Boolean{
        val dialog = StatusTaskFilterDialog()

        val currentParent = mFeature?.mainTasksPresenter?.currentRoot?.id ?: 0
        val currentStatuses: List<Int> = mFeature?.mainTasksPresenter?.getCurrentFilter(currentParent)
                ?: ArrayList()

        val isRoot = currentParent == 0

        dialog.setDefaultValues(isRoot, currentStatuses)
        dialog.setOnStatusSelectedListener(object : StatusTaskFilterDialog.OnStatusesSelected{
            override fun onSelectedStatuses(statusesId: List<Int>) {
                //parent id, statusesId
                mFeature?.mainTasksPresenter?.updateCurrentFilter(currentParent, statusesId)
                mIssueAdapter.setFilter(statusesId)

            }

            override fun onClose() {
                selectedFilter = false
                activity?.invalidateOptionsMenu()
            }

        })
        selectedFilter = true
        activity?.invalidateOptionsMenu()
        dialog.show(fragmentManager!!, StatusTaskFilterDialog::class.java.name)
        return true
    }

    private fun getSubtasksAction(issue: IOrder): IAction {
        return FeatureUtils.newAction(R.string.subtasks_show,
                R.drawable.ic_show_subtasks, false,
                EmcFeature::class.java, object : ContextRunnable{
            override fun run(c: Context) {
                stepNext(issue)
            }
        })
    }

    //endregion
    override fun onTaskListUpdated(tasks: List<IOrder>?) {
        // A null list is ignored.
        if (tasks == null) {
            return
        }

        // Orders whose details holder cannot be created are dropped from the new list.
        val list = ArrayList<Issue>()
        var holder: DetailsViewHolder?
        for (it in tasks) {
            holder = createDetailViewHolder(it)

            if (holder != null) {
                val issue = Issue(it, holder, initIssueActions(it))

                list.add(issue)
            }
        }
        mSwipeRefresh?.isRefreshing = false
        val parentId = mFeature?.mainTasksPresenter?.currentRoot?.id ?: 0
        // The current level's filter is set before updateItems, so the new list is shown already
        // filtered.
        val filters = mFeature?.mainTasksPresenter?.getCurrentFilter(parentId)
        if (filters!=null){
            mIssueAdapter.setFilter(filters)
        }
        // On success the selection and scroll are restored; errors from the update are ignored.
        mIssueAdapter.updateItems(list).subscribe(object : DisposableSingleObserver<Boolean>() {
            override fun onSuccess(aBoolean: Boolean) {
                this@TaskListFragment.restoreSelectedItem()
            }

            override fun onError(e: Throwable) {}
        })
    }

    /**
     * Closes without callback and rebuilds the action source, so a selected task's action list
     * reflects its updated status.
     */
    internal fun invalidateItemActionMode(issue: Issue) {
        mSelectedActionMode?.closeWithoutCallback()
        mSelectedActionMode?.clearActionSource()
        mSelectedActionMode?.addActionSource(object : IActionSource {
            override fun getActions(`object`: Any?): ArrayList<IAction> {
                return issue.actionsList
            }
        })
        mSelectedActionMode?.selectItem(issue.order, "")
    }

    /**
     * When insertOrUpdateItem reports success and the task is the selected one, an open
     * change-status dialog is dismissed and the actions are rebuilt. When it reports false for the
     * selected task, the selection and its toolbar are dropped instead.
     */
    override fun onTaskUpdated(task: IOrder?) {
        if (task == null) {
            return
        }

        val holder = createDetailViewHolder(task) ?: return
        val issue = Issue(task, holder, initIssueActions(task))

        mIssueAdapter.insertOrUpdateItem(issue)
                .subscribe { isSuccess ->
                    if (isSuccess) {

                        val idUpdated      = issue.order?.id
                        val idCurrent      = mIssueAdapter.getSelectedItem()?.order?.id

                        if (idUpdated == idCurrent) {
                            val fragment = fragmentManager?.findFragmentByTag(ChangeStatusDialogFragment::class.java.name)
                            if (fragment != null) {
                                (fragment as ChangeStatusDialogFragment).dismiss()
                            }
                            invalidateItemActionMode(issue)
                        }


                    } else {

                        val idUpdated = issue.order?.id
                        val idCurrent = mIssueAdapter.getSelectedItem()?.order?.id

                        if (idUpdated == idCurrent) {
                            dropSelectToolbar()
                            mIssueAdapter.clearSelectItem()
                        }
                    }
                }

    }

    /**
     * The change-status dialog is dismissed before removal if it belongs to the removed task.
     * After removal, a selection still pointing at that id is cleared, and the toolbar falls back
     * to the parent root, or closes at the top level.
     */
    override fun onTaskRemoved(taskId: Int) {
        val selectedItem = mIssueAdapter.getSelectedItem()
        if (selectedItem?.order != null && taskId == selectedItem.order?.id) {
            val fragment = fragmentManager?.findFragmentByTag(ChangeStatusDialogFragment::class.java.name)
            if (fragment != null) {
                (fragment as ChangeStatusDialogFragment).dismiss()
            }
        }

        mIssueAdapter.removeItemById(taskId)
        val currentItem = mIssueAdapter.getSelectedItem()

        if (currentItem != null && currentItem.order != null && taskId == currentItem.order?.id) {

            mIssueAdapter.clearSelectItem()
            val currentRoot = mFeature?.mainTasksPresenter?.currentRoot
            val currentRootId = currentRoot?.id ?: 0
            if (currentRootId > 0) {
                //Parent task is still there
                setSelectedItemActionMode(currentRoot, currentRoot?.subject)
            } else {
                mSelectedActionMode?.closeWithoutCallback()
            }
        }
    }

    /**
     * Both error overloads stop the refresh spinner before showing a long toast.
     */
    override fun onSomeError(error: String) {
        mSwipeRefresh?.isRefreshing = false
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    override fun onSomeError(error: Int) {
        mSwipeRefresh?.isRefreshing = false
        context?.let {
            Toast.makeText(context, getString(error), Toast.LENGTH_LONG).show()
        }
    }

    override fun release() {
        mSelectedActionMode?.clearActionSource()
        mSelectedActionMode?.release()
    }

    internal fun dropSelectToolbar() {
        // -1 stands for no selection in the presenter; the toolbar then falls back to the root
        // task, or closes and re-enables back handling when there is no root.
        mFeature?.mainTasksPresenter?.selectedItemId = -1
        val currentRoot = mFeature?.mainTasksPresenter?.currentRoot

        if (currentRoot != null) {
            val order = mFeature?.mainTasksPresenter?.currentRoot!!
            setSelectedItemActionMode(order, order.subject)
        } else {
            mSelectedActionMode?.closeWithoutCallback()
            this.isBackClickEnabled = true
        }
    }

    //endregion

    private fun onBackClick() {
        // Back first clears a selection; only when nothing is selected does it move up one level.
        if (mIssueAdapter.getSelectedItem() != null) {
            mIssueAdapter.dropSelect()
            dropSelectToolbar()

        } else {
            stepBack()
        }
    }

    companion object {
        const val ID_PARENT_TASK = "id_parent_task"
    }
}
