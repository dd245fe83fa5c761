/*
 * Keeps an Android user list adapter in step with the user service and turns list gestures into
 * selection or direct-call actions. Callbacks from the user service are pushed into one subject of
 * user actions, and a subscriber handles them on an IO thread, updating or rebuilding the adapter.
 * Selections go through a replaying subject: users in a hidden channel are dropped, and on the
 * main thread each selection is announced by speech and then stored in the user manager and the
 * adapter. The annotated lifecycle methods register the observer and toggle the displaying flag,
 * and onCleared disposes every subscription.
 */
package com.norvivex.flex.features.user_list.model

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.UserListCheckMode
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.user_book.UserBookFeature
import com.norvivex.flex.features.user_list.pojo.SelectUser
import com.norvivex.flex.features.user_list.pojo.UserAction
import com.norvivex.flex.features.user_list.pojo.UserAdd
import com.norvivex.flex.features.user_list.pojo.UserListUpdate
import com.norvivex.flex.features.user_list.pojo.UserRemove
import com.norvivex.flex.features.user_list.pojo.UserUpdate
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.tts.TtsManager
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.setAdd
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class UserListViewModel(app: Application) : AndroidViewModel(app), IUserListViewModel {
    /**
     * Bridges user service callbacks into usersUpdateSubject, so all list changes reach the
     * adapter through the single handleUserAction subscriber.
     */
    inner class UserObserver : IUserObserver {
        override fun onUserUpdate(user: User?) {
            if (user == null) {
                return
            }

            // A user that has become hidden is sent as a removal, so the adapter drops a row that
            // was visible before rather than updating it.
            val action = if (isUserInHiddenChannel(user) || isUserHidden(user)) {
                UserRemove(user)
            } else {
                UserUpdate(user)
            }
            usersUpdateSubject.onNext(action)
        }

        override fun onUserAdd(user: User?) {
            // An added user is treated as an update, so the same hidden checks decide whether it
            // appears.
            onUserUpdate(user)
        }

        override fun onUserRemove(user: User?) {
            // A null user is still emitted here; handleUserAction returns early for it.
            usersUpdateSubject.onNext(UserRemove(user))
        }

        override fun onListUpdated() {
            usersUpdateSubject.onNext(UserListUpdate())
        }

        override fun onCurrentUserUpdate() {
            // The current user is read fresh from the manager and sent as an update without the
            // hidden checks that onUserUpdate applies.
            val currentUser = ServiceManagers.get(UserManager::class.java)?.currentUser
            if (currentUser == null) {
                return
            }

            val userUpdate = UserUpdate(currentUser)
            usersUpdateSubject.onNext(userUpdate)
        }
    }

    private val userObserver = UserObserver()

    /**
     * Lazy lookup that may yield null when the manager is not available, which is why most uses
     * below go through safe calls.
     */
    private val userManager by lazy {
        ServiceManagers.get(UserManager::class.java)
    }
    private val ttsManager by lazy {
        ServiceManagers.get(TtsManager::class.java)
    }

    /**
     * Built on first access, which happens in the init block, so the adapter exists from
     * construction on; the comparator may be null.
     */
    override val userListAdapter by lazy {
        UserListAdapter(app.applicationContext, this::onUserItemClick, userManager?.comparator)
    }

    private val settings = Settings(app.applicationContext)

    val userBookStoreHelper = UserBookDbHelper(ServiceManagers.get(StoreManager::class.java))

    private val disposables = CompositeDisposable()

    private val filterQuerySubject: PublishSubject<String> = PublishSubject.create()
    /**
     * Exposed only as an Observer, so callers can push queries but cannot subscribe to them.
     */
    override val sendFilterQuery: Observer<String> = filterQuerySubject

    /**
     * A BehaviorSubject replays the latest selection to each new subscriber, so a late view still
     * learns the current choice.
     */
    private val selectUserSubject: BehaviorSubject<SelectUser> = BehaviorSubject.create()
    override val sendUserSelection: Observer<SelectUser> = selectUserSubject
    /**
     * A null user means the selection is cleared and always passes; users in a hidden channel are
     * kept from subscribers.
     */
    override val receiveUserSelection: Observable<SelectUser> = selectUserSubject.filter {
        val user = it.user
        if (user == null) {
            true
        } else {
            !isUserInHiddenChannel(user)
        }
    }

    private val notificationSubject: PublishSubject<Int> = PublishSubject.create()
    override val receiveNotification: Observable<Int> = notificationSubject

    override fun isUserDigKbEnabled(): Boolean = settings.isUserDigKbEnabled()

    override val multiCheckMode: UserListCheckMode
        get() = userListAdapter.userListMultiCheckMode

    private val usersUpdateSubject: PublishSubject<UserAction> = PublishSubject.create()

    private val userBookPrivateModeSubject: PublishSubject<Boolean> = PublishSubject.create()
    override val sendUserBookPrivateMode: Observer<Boolean> = userBookPrivateModeSubject
    override val receiveUserBookPrivateMode: Observable<Boolean> = userBookPrivateModeSubject

    private val userListMultiCheckModeSubject: PublishSubject<UserListCheckMode> = PublishSubject.create()
    override val sendUserListMultiCheckMode: Observer<UserListCheckMode> = userListMultiCheckModeSubject
    override val receiveUserListMultiCheckMode: Observable<UserListCheckMode> = userListMultiCheckModeSubject

    init {
        FeatureHelper(UserBookFeature::class.java).use {
            userListAdapter.checkIfBookContainUser = { user -> it.bookContainUser(user.id) }
            // Any change in the user book feature makes the adapter redraw on an IO thread, so
            // book markers stay current.
            disposables.setAdd(it.updatesObservable
                    .observeOn(Schedulers.io())
                    .subscribe(
                            { userListAdapter.refresh() },
                            { throwable -> CrashSilentHandler(throwable) }
                    ))
        }

        // Each query runs the adapter's filter on an IO thread.
        disposables.setAdd(filterQuerySubject
                .observeOn(Schedulers.io())
                .subscribe(
                        userListAdapter.filter::filter,
                        { CrashSilentHandler(it) }
                ))

        // Speech must come before the adapter's selection is set, because doTextToSpeech compares
        // the previous selection with the new one; reversed, nothing would ever be announced.
        disposables.setAdd(selectUserSubject
                .filter { selectUser ->
                    val user: User? = selectUser.user
                    if (user == null) {
                        true
                    } else {
                        !isUserInHiddenChannel(user)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { doTextToSpeech(it) }
                .doOnNext { userManager?.selectedUser = it.user }
                .subscribe(
                        { userListAdapter.selectedUser = it.user },
                        { CrashSilentHandler(it) }
                ))

        // startWith sits after observeOn, so the first UserListUpdate is handled synchronously on
        // the constructing thread and builds the list at once; later actions arrive on the IO
        // thread.
        disposables.setAdd(usersUpdateSubject
                .observeOn(Schedulers.io())
                .startWith(UserListUpdate())
                .subscribe(
                        { handleUserAction(it) },
                        { e -> CrashSilentHandler(e) }
                ))

        // No scheduler is given, so the adapter mode changes on whatever thread calls onNext.
        disposables.setAdd(receiveUserBookPrivateMode.subscribe(
                this::toggleUserBookAdapterMode,
                { CrashSilentHandler(it) }
        ))

        disposables.setAdd(receiveUserListMultiCheckMode.subscribe(
                this::toggleUserListMultiCheckMode,
                { CrashSilentHandler(it) }
        ))
    }

    override fun selectFirstUserByDefault() {
        userListAdapter.selectFirstUserByDefault = true
    }

    override fun selectFirstUser() {
        userListAdapter.selectFirstUser()
    }

    override fun selectNextUser() {
        userListAdapter.selectNextUser()
    }

    override fun selectPreviousUser() {
        userListAdapter.selectPreviousUser()
    }

    override fun ignoreLeadingZeroAtFilter() {
        userListAdapter.ignoreLeadingZeroAtFilter = true
    }

    /**
     * On resume the whole visible list is rebuilt from the manager and redrawn, besides marking
     * the list as being displayed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumeDisplayingState() {
        userManager?.userDisplayingState = true
        updateUserList()
        userListAdapter.refresh()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseDisplayingState() {
        userManager?.userDisplayingState = false
    }

    /**
     * These handlers run only if the ViewModel is added as an observer of a lifecycle; user
     * callbacks arrive only between create and destroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun subscribeUserUpdates() {
        ServiceManagers.registerObserver(userObserver)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun unsubscribeUserUpdates() {
        ServiceManagers.unregisterObserver(userObserver)
    }

    private fun onUserItemClick(click: ClickEvent) {
        // A long click tries a direct call to the clicked user; any other click just selects that
        // user.
        if (click is ClickEventLong) {
            val targetUser = click.user

            // Only the first value of the current user is taken, so the permission check runs once
            // per long click.
            disposables.setAdd(userManager?.currentUserObservable()!!
                    .firstElement()
                    .toObservable()
                    .filter { sourceUser -> isDirectCallPossible(sourceUser, targetUser) }
                    .map { click.user }
                    .subscribe(
                            { placeDirectCall(it) },
                            { CrashSilentHandler(it) }
                    ))
        } else {
            selectUserSubject.onNext(SelectUser(click.user))
        }
    }

    private fun isUserHidden(user: User): Boolean {
        // The current user and any user whose service_user config flag is set are left out of the
        // list.
        if (user.isCurrent) {
            return true
        }

        if (user.getBooleanConfig("service_user")) {
            return true
        }

        return false
    }

    /**
     * Rules to determine that an object is located in the hidden channel
     *
     * - channel == null
     * - online == true
     *
     * @param user - input object
     * @return value of "true" if object located at hidden channel, otherwise "false"
     * */
    private fun isUserInHiddenChannel(user: User): Boolean {
        // Example: channel null and online gives true and the user is hidden; channel null and
        // offline gives false and the user stays visible.
        return user.channel == null && user.isOnline
    }

    private fun doTextToSpeech(selectUser: SelectUser) {
        // Speech happens only when the selected id changes and TTS is active. Example: choosing
        // user 5 while 5 is selected says nothing; choosing null, or a user with a null name,
        // while another is selected says none selected.
        if (userListAdapter.selectedUser?.id != selectUser.user?.id &&
                true == ttsManager?.isActive) {
            selectUser.user?.name?.let {
                ttsManager?.sayUser(it)
            } ?: ttsManager?.sayNoneSelected()
        }
    }

    private fun isDirectCallPossible(sourceUser: User, targetUser: User?): Boolean {
        // All four flags must be true; a null target is replaced by a default User, whose flags
        // then decide.
        val result = sourceUser.isAllowIndividualCall
                && sourceUser.isAllowDirectIndividualCall
                && (targetUser ?: User()).isAllowIndividualCall
                && (targetUser ?: User()).isAllowDirectIndividualCall

        if (!result) {
            // A refusal is reported as a string resource id on receiveNotification rather than
            // thrown.
            notificationSubject.onNext(R.string.no_permissions_start_direct)
        }

        return result
    }

    private fun updateUserList() {
        // With no user manager the list is rebuilt as empty.
        val users = userManager?.users ?: ArrayList()
        val visibleUsers = users
                .filter { !isUserHidden(it) && !isUserInHiddenChannel(it) }
        userListAdapter.setNewData(visibleUsers)
    }

    private fun handleUserAction(userAction: UserAction) {
        // An exception is logged and reported here instead of escaping the onNext handler, where
        // it would end the subscription and stop later updates.
        try {
            when (userAction) {
                is UserAdd -> {
                    userAction.user ?: return
                    userListAdapter.updateSingleUser(userAction.user)
                }
                is UserUpdate -> {
                    userAction.user ?: return
                    userListAdapter.updateSingleUser(userAction.user)

                    // Re-sending the selection hands subscribers the fresh user data; it passes
                    // the hidden channel filter again, so a user that moved into a hidden channel
                    // is not re-sent.
                    if (userListAdapter.selectedUser == userAction.user) {
                        sendUserSelection.onNext(SelectUser(userAction.user))
                    }
                }
                is UserRemove -> {
                    userAction.user ?: return
                    userListAdapter.deleteSingleUser(userAction.user)

                    // Removing the selected user clears the selection for all subscribers.
                    if (userListAdapter.selectedUser == userAction.user) {
                        sendUserSelection.onNext(SelectUser(null))
                    }
                }
                is UserListUpdate -> {
                    // A full rebuild is skipped when no user manager is available.
                    userManager ?: return
                    updateUserList()
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "handleUserAction failed: " + e.message)
            CrashSilentHandler(e)
        }
    }

    private fun placeDirectCall(targetUser: User) {
        FeatureHelper(IndividualCallFeature::class.java).use {
            it.sendDirectCall(targetUser)
        }
    }

    private fun toggleUserBookAdapterMode(isPrivate : Boolean) {
        userListAdapter.userBookPrivateMode = isPrivate
    }

    private fun toggleUserListMultiCheckMode(checkMode : UserListCheckMode) {
        Log.d(TAG, "toggleUserListMultiCheckMode mode=${checkMode}")

        userListAdapter.userListMultiCheckMode = checkMode
    }

    override fun onCleared() {
        // Disposing ends every subscription made in init and onUserItemClick; the user observer
        // itself is unregistered separately on ON_DESTROY.
        disposables.dispose()

        super.onCleared()
    }

    companion object {
        /**
         * JvmField exposes TAG to Java as a plain static field.
         */
        @JvmField
        val TAG: String = UserListViewModel::class.java.simpleName
    }
}
