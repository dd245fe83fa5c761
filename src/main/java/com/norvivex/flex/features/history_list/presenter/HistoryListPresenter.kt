/*
 * Presenter for a call-history list that loads entries from a repository into a long-lived adapter
 * and keeps them in step with the current user's list-length config. bindView attaches the
 * adapter, decides whether a reload is needed and subscribes the view to notification,
 * delete-snackbar, capacity and scroll-to-top streams. The updateRequired flag is shared by every
 * path that can make the shown list stale, and it is cleared only by a successful load. Tapping an
 * entry opens a FeatureActionMode with actions for the other party of the call. onStop or
 * unbindView tears all of this down, and the next bindView builds it again.
 */
package com.norvivex.flex.features.history_list.presenter

import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTitle
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IActionSource
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.OnBackClickListener
import com.norvivex.flex.features.history_list.HistoryManager
import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.repository.ResultState
import com.norvivex.flex.features.history_list.repository.interaces.HistoryRepo
import com.norvivex.flex.features.history_list.view.IHistoryListFragment
import com.norvivex.flex.features.history_list.view.adapter.HistoryListAdapter
import com.norvivex.flex.features.history_list.view.adapter.IHistoryListAdapter
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * canListenChannel is passed straight to the adapter and is not kept by the presenter.
 */
class HistoryListPresenter(
    private val historyManager: HistoryManager,
    private val historyRepo: HistoryRepo,
    private val userManager: UserManager,
    private val featureManager: FeatureManager,
    private val uajFeatureHelper: FeatureHelper<UserActionJournalFeature>,
    canListenChannel: (Int) -> Boolean,
) : Presenter() {
    companion object {
        private val TAG = HistoryListPresenter::class.java.simpleName

        private const val MILLISECONDS_IN_SECONDS = 1000L
        /**
         * Used by getTime as the default for the "audio_available" config value.
         */
        private const val DEFAULT_AUDIO_AVAILABLE_SECONDS = 86340
        /**
         * Scroll requests that arrive within 500 ms of each other collapse into a single
         * view.scrollToTop call.
         */
        private const val SCROLL_TO_TOP_DEBOUNCE = 500L
    }

    /**
     * A PublishSubject keeps no history, so string ids posted while no view is bound are dropped.
     */
    private val notifications = PublishSubject.create<Int>()
    private val deleteSubject: PublishSubject<Int> = PublishSubject.create()

    /**
     * Set by capacity changes, deletions, load errors and updateHistory. When set, it forces a
     * reload and makes loadItems clear the adapter before new rows arrive.
     */
    private var updateRequired: Boolean = false

    private val scrollToTopSubject = PublishSubject.create<Boolean>()
    /**
     * Kept apart from historyLoaderDisposable so that a new load can cancel the previous one
     * without dropping the view subscriptions.
     */
    private var compositeDisposable = CompositeDisposable()
    private var historyLoaderDisposable = CompositeDisposable()

    private var maxHistoryCapacity = 0

    /**
     * Created once per presenter and reused across view rebinds, so its rows stay between bindView
     * calls.
     */
    val historyListAdapter: HistoryListAdapter =
        HistoryListAdapter(this, ::getTime, canListenChannel)

    /**
     * Marks the list stale even when the value is unchanged, so the next bindView reloads.
     */
    private fun setMaxHistoryCapacity(value: Int) {
        maxHistoryCapacity = value
        updateRequired = true
    }

    init {
        maxHistoryCapacity = userManager.currentUser.maxListLen
    }

    /** Action mode for call actions. */
    private var mActionMode: FeatureActionMode? = null

    var historyEntry: HistoryEntry? = null

    /**
     * The view must be attached first, because loadItems reads adapter state and calls view
     * methods.
     */
    fun bindView(view: IHistoryListFragment) {
        view.adapter = historyListAdapter
        // Example: after a rebind with 20 rows and no pending update, forced is false and the
        // existing rows are kept.
        loadItems(view, updateRequired || historyListAdapter.itemCount == 0)

        val activity = view.appCompActivity
        if (activity != null) {
            // Throws IllegalStateException if the activity does not implement OnActionCallback.
            addActionCallback(activity)
        }

        compositeDisposable.add(notifications.compose(bindToViewLifecycle<Int>(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.notifyUser(it)
            }, {
                CrashSilentHandler(it)
            }))

        compositeDisposable.add(deleteSubject.compose(bindToViewLifecycle<Int>(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resId ->
                view.showDeleteSnackbar(resId)
            }, { CrashSilentHandler(it) }))

        // switchMap moves to the config stream of whichever user becomes current.
        // distinctUntilChanged suppresses repeats of the same value.
        compositeDisposable.add(userManager.currentUserObservable()
            .compose(bindToViewLifecycle<User>(view))
            .switchMap { it.getConfigChangeObservable("max_list_len") }
            .distinctUntilChanged()
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    val previousValue = maxHistoryCapacity
                    // Example: if the capacity changes from 50 to 100, previousValue differs and
                    // the load is forced. A value that is not numeric is logged and ignored.
                    setMaxHistoryCapacity(it.toInt())
                    loadItems(view, forced = previousValue != maxHistoryCapacity)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }, {
                CrashSilentHandler(it)
            }))

        compositeDisposable.add(
            scrollToTopSubject.compose(bindToViewLifecycle<Boolean>(view))
                .debounce(SCROLL_TO_TOP_DEBOUNCE, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (it) {
                        view.scrollToTop()
                    }
                })
    }

    /**
     * If list is empty or force load requested, load and display items
     *
     * @param forced if true items are loaded even when the list is not empty
     */
    private fun loadItems(view: IHistoryListFragment, forced: Boolean) {
        Log.d(TAG, "loadItems: forced: $forced")

        // Returns early only when rows exist and no reload was requested.
        if (historyListAdapter.itemCount != 0 && !forced) {
            return
        }
        // Passed to the repository as its first argument. It is true when the adapter is empty or
        // the list is stale.
        val updateOnScreen = historyListAdapter.itemCount == 0 || updateRequired
        Log.d(
            TAG,
            "loadItems: loadAllItems: $updateOnScreen (itemCount: ${historyListAdapter.itemCount}, updateRequired: $updateRequired)"
        )

        // This check reads the user's maxListLen directly, not maxHistoryCapacity. A zero shows an
        // empty list and a notice without querying the repository.
        if (userManager.currentUser.maxListLen == 0) {
            historyListAdapter.insertItems(emptyList(), 0)
            view.notifyUser(R.string.t_history_zero_capacity)
            view.showProgress(false)
            return
        }

        // Disposes any load still in flight, so results from an older request cannot reach the
        // adapter.
        historyLoaderDisposable.clear()
        historyLoaderDisposable.add(historyRepo.getItems(updateOnScreen, maxHistoryCapacity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Clears old rows only when the list is stale, so partial results from Loading are
                // not mixed with outdated entries.
                if (updateRequired) {
                    historyListAdapter.clearItems()
                }
                view.showProgress(true)
            }
            .subscribe({
                // Success hides progress and clears the stale flag. Loading shows partial data and
                // keeps progress visible. Error shows the last known data and leaves the flag set,
                // so the next bind retries.
                if (it is ResultState.Success) {
                    Log.d(TAG, "loadItems.subscribe: ${it::class.java.simpleName}: ${it.data.size}")
                    historyListAdapter.insertItems(it.data, maxHistoryCapacity)
                    view.showProgress(false)
                    updateRequired = false
                } else if (it is ResultState.Loading) {
                    Log.d(
                        TAG,
                        "loadItems.subscribe: ${it::class.java.simpleName}: ${it.data?.size}"
                    )
                    it.data?.let {
                        historyListAdapter.insertItems(it, maxHistoryCapacity)
                    }
                } else if (it is ResultState.Error) {
                    Log.d(
                        TAG,
                        "loadItems.subscribe: ${it::class.java.simpleName}: ${it.lastData?.size}, " +
                                "Ex: ${it.throwable.message}"
                    )
                    it.lastData?.let {
                        historyListAdapter.insertItems(it, maxHistoryCapacity)
                    }
                    view.notifyUser(R.string.t_history_unable_to_load)
                    view.showProgress(false)
                    updateRequired = true
                } else {
                    view.showProgress(false)
                    updateRequired = true
                }

                // Runs after every emission, Loading included, while the missed-calls filter is
                // active.
                if (historyListAdapter.callSwitchSelected == IHistoryListAdapter.CallType.MISSED) {
                    markAllUajEntriesAsRead()
                }
                // Several emissions in a row produce one scroll because of the debounce.
                scrollToTop()
            }, {
                // A stream error, unlike ResultState.Error, leaves updateRequired unchanged.
                view.notifyUser(R.string.t_history_unable_to_load)
                view.showProgress(false)
                CrashSilentHandler(it)
            }))
    }

    fun unbindView(view: IHistoryListFragment) {
        onStop()
        super.unbindView(view)
    }

    /**
     * CompositeDisposable.clear keeps both containers usable for the next bindView. The action
     * mode is released and set to null, and addActionCallback creates a new one.
     */
    fun onStop() {
        historyLoaderDisposable.clear()
        compositeDisposable.clear()
        userManager.selectedUser = null
        mActionMode?.clearActionSource()
        mActionMode?.release()
        mActionMode = null
    }

    fun onError() {
        notifications.onNext(R.string.decryption_error)
    }

    fun notifyUser(textRes: Int) {
        notifications.onNext(textRes)
    }

    /**
     * The entry is stored before playback starts.
     */
    fun downloadAndPlay(historyEntry: HistoryEntry) {
        this.historyEntry = historyEntry
        historyManager.downloadAndPlay()
    }

    fun stopPlay() {
        historyManager.stopPlaying()
    }


    fun seekToPosition(seekPosition: Int) {
        historyManager.seekToPosition(seekPosition)
    }

    /**
     * The wrapper passes title changes and selected actions on to the activity and ignores
     * back-click listeners.
     */
    private fun addActionCallback(activity: AppCompatActivity) {
        if (activity !is OnActionCallback) {
            throw IllegalStateException("Parent activity does not implement 'OnActionCallback'")
        }

        mActionMode =
            FeatureActionMode(activity, object : OnActionCallback {
                override fun onTitleChange(title: NorvivexTitle?) {
                    activity.onTitleChange(title)
                }

                override fun onActionSelected(action: IAction?) {
                    activity.onActionSelected(action)
                    // Invalidate current options menu to update action items
                    mActionMode?.invalidate()
                }

                override fun setOnBackClickListener(callback: OnBackClickListener?) {}
            }, object : FeatureActionMode.OnCloseListener {
                // Clears the selection of the stored entry and the selected user when the action
                // mode closes.
                override fun onClose() {
                    historyEntry?.let {
                        it.selected = false
                        historyListAdapter.notifyItemChanged(it)
                    }

                    mActionMode?.clearActionSource()
                    userManager.selectedUser = null
                }
            })
    }

    fun showCallActions(historyEntry: HistoryEntry) {
        this.historyEntry = historyEntry
        // Prefers the receiver, then the caller, skipping id 0 and the current user. Example:
        // current 5, caller 7, receiver 5 gives 7. If both ids are 0 or 5, userId is null and the
        // mode closes.
        val calledUserId = historyEntry.caller.id
        val receivedUserId = historyEntry.receiver.id
        val currentUserId = userManager.currentUser.id

        val userId: Int? = if (receivedUserId != 0 && receivedUserId != currentUserId) {
            receivedUserId
        } else if (calledUserId != 0 && calledUserId != currentUserId) {
            calledUserId
        } else {
            null
        }

        // Drops the actions of the previous selection before new ones are chosen.
        mActionMode?.clearActionSource()
        if (userId != null) {
            if (mActionMode?.isSelected == true) {
                // Closes without the callback, because onClose would deselect this.historyEntry,
                // which already holds the new entry.
                mActionMode?.closeWithoutCallback()
            }

            val user = userManager.getUser(userId)
            if (user?.isOnline == true) {
                userManager.selectedUser = user
                mActionMode?.selectItem(user, user.name)
            } else {
                userManager.selectedUser = user
                setOfflineUserActionSource(user)
            }
        } else {
            userManager.selectedUser = null
            mActionMode?.closeWithoutCallback()
        }
    }

    /**
     * From every feature, keeps only the chat and individual-call actions. A feature that returns
     * null actions adds nothing. The presenter itself is passed as the selected item.
     */
    private fun setOfflineUserActionSource(user: User?) {
        val actions = arrayListOf<IAction>()

        for (feature in featureManager.featureList) {
            actions.addAll(feature.getActions(user)?.filter {
                (it.title == R.string.feature_user_chat_action ||
                        it.title == R.string.action_user_individual_call_title)
            } ?: arrayListOf())
        }

        mActionMode?.addActionSource(object : IActionSource {
            override fun getActions(contextObject: Any?): ArrayList<IAction> {
                return actions
            }
        })

        mActionMode?.selectItem(this, user?.name)
    }

    /**
     * Hide call actions if any and notify view to clear item selection.
     * */
    fun hideCallActions() {
        historyEntry?.let {
            it.selected = false
            historyListAdapter.notifyItemChanged(it)
        }

        mActionMode?.clearSelection()
        mActionMode?.clearActionSource()
        userManager.selectedUser = null
    }

    /**
     * The snackbar id goes through deleteSubject, so it only shows while a view is subscribed.
     */
    fun showDeleteMsg(resId: Int) {
        deleteSubject.onNext(resId)
        historyEntry?.let {
            it.selected = false
            historyListAdapter.notifyItemChanged(it)
        }
        mActionMode?.clearSelection()
        userManager.selectedUser = null
    }

    /**
     * Puts the removed item back, then passes the adapter's remaining deleted entries on for
     * deletion.
     */
    fun onDeletionCancelled() {
        historyListAdapter.restoreItem()
        deleteMissed(historyListAdapter.getDeletedEntries(true))
    }

    fun onDeleteMsgDismissed(shouldShowAgain: Boolean) {
        deleteMissed(historyListAdapter.getDeletedEntries(!shouldShowAgain))
    }

    /**
     * An empty list returns without marking the history stale.
     */
    private fun deleteMissed(toDelete: List<HistoryEntry>) {
        if (toDelete.isEmpty()) {
            return
        }
        updateRequired = true
        toDelete.forEach { item ->
            item.journalId?.let { deleteUajEntry(it.toInt()) }
        }
        historyRepo.removeMissed(toDelete)
    }

    private fun deleteUajEntry(id: Int) {
        uajFeatureHelper.use {
            // Skipped when the feature has no interactor.
            it.userActionJournalInteractor?.deleteEntry(id)
        }
    }

    fun markAllUajEntriesAsRead() {
        uajFeatureHelper.use {
            it.userActionJournalInteractor?.markAllAsRead()
        }
    }

    fun onOptionsItemSelected() {
        hideCallActions()
    }

    /**
     * Returns true only when the list was switched to missed calls, so the caller knows to reload.
     */
    fun onPrepareOptionsMenu(menu: Menu, shouldToggleMissed: Boolean): Boolean {
        var shouldListBeUpdated = false
        val item: MenuItem? = menu.findItem(R.id.action_show_all)
        val callType = historyListAdapter.callSwitchSelected

        // The icon level is the ordinal of the active call type, after switching to MISSED when
        // requested.
        item?.icon?.level = if (shouldToggleMissed) {
            markAllUajEntriesAsRead()
            shouldListBeUpdated = true
            historyListAdapter.callSwitchSelected = IHistoryListAdapter.CallType.MISSED
            historyListAdapter.callSwitchSelected.ordinal

        } else {
            callType.ordinal
        }

        if (item != null) {
            // Missed shows the missed-calls title, GROUP shows "hide group calls" and any other
            // type shows "show group calls".
            item.setTitle(if (shouldToggleMissed) {
                R.string.action_history_missed_calls

            } else when (callType) {
                IHistoryListAdapter.CallType.MISSED -> {
                    R.string.action_history_missed_calls
                }

                IHistoryListAdapter.CallType.GROUP -> {
                    R.string.action_history_hide_group_calls
                }

                else -> R.string.action_history_show_group_calls
            })
        }

        return shouldListBeUpdated
    }

    fun onSwipeRefresh(view: IHistoryListFragment) {
        // Waits one second, then forces a reload. The request is dropped if the view's lifecycle
        // ends first.
        compositeDisposable.add(Observable.just(1)
            .compose(bindToViewLifecycle(view))
            .delay(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                loadItems(view, forced = true)
            })
    }

    fun scrollToTop() {
        scrollToTopSubject.onNext(true)
    }

    fun updateHistory() {
        updateRequired = true
    }

    /**
     * Read on each call through the ::getTime reference, so the adapter always sees the current
     * user's config. Example: a config of 60 gives 60000 ms, and a missing value gives the default
     * times 1000.
     */
    private fun getTime(): Long {
        return userManager.currentUser.getIntConfig("audio_available", DEFAULT_AUDIO_AVAILABLE_SECONDS).toLong()
            .times(MILLISECONDS_IN_SECONDS)
    }
}
