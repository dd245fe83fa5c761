/*
 * Shows the user list in a RecyclerView whose adapter comes from an activity-scoped view model.
 * Menu taps, search input, hardware keys and launch arguments become events on that view model's
 * send streams. Results come back on its receive streams: user selections open a FeatureActionMode
 * on the host activity, notifications become snackbars, and the private-mode flag updates the
 * contacts switcher and is stored in default shared preferences. onCreate must run before
 * onCreateView and the menu callbacks, because it assigns viewModel. onViewCreated picks a device
 * branch: one registers a key listener on HyteraHardwareReceiver, another keeps a four-character
 * digit filter driven by onKeyUp.
 */
package com.norvivex.flex.features.user_list.view

import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import android.util.Log
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.queryTextChanges
import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTitle
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IUsersSource
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.OnBackClickListener
import com.norvivex.flex.features.UserListCheckMode
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.user_list.model.IUserListViewModel
import com.norvivex.flex.features.user_list.model.UserListViewModel
import com.norvivex.flex.features.user_list.pojo.SelectUser
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver
import com.norvivex.flex.service.hardware.kirisun.KirisunHardwareReceiver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.runOnMainThread
import com.norvivex.flex.utils.setAdd

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * As an IUsersSource, it exposes the adapter's checked users as the filter and mirrors the view
 * model's multi-check stream in usersCheckMode.
 */
class UserListFragment : BaseFragment(), IUsersSource {
    companion object {
        private val TAG = UserListFragment::class.java.simpleName
    }

    /**
     * Created in onCreateView, and there only when the activity implements OnActionCallback.
     * onDestroy releases and nulls it, so later safe calls on it do nothing.
     */
    private var userContextActions: FeatureActionMode? = null
    private var hytera: HyteraHardwareReceiver? = null
    /**
     * Kept from onCreateOptionsMenu so that setUserBookMode can update the switcher item. Before
     * the menu exists, that update is skipped.
     */
    private var menuInstance: Menu? = null

    /**
     * toList copies the checked users, so the returned list does not follow later changes to the
     * adapter's collection.
     */
    override fun getUsersFilter(): List<User>? = viewModel.userListAdapter.checkedUsers.toList()

    /**
     * This lateinit property is assigned only from receiveUserListMultiCheckMode, so
     * getUsersCheckMode needs that stream to have emitted at least once.
     */
    private lateinit var usersCheckMode: UserListCheckMode
    override fun getUsersCheckMode(): UserListCheckMode = usersCheckMode

    private lateinit var viewModel: IUserListViewModel

    /**
     * Holds the view-level subscriptions made in onViewCreated. onDestroyView clears it rather
     * than disposing it, so it can take new subscriptions when the view is recreated.
     */
    private val disposables = CompositeDisposable()
    /**
     * Unlike disposables, this subscription lasts for the whole fragment and is disposed in
     * onDestroy.
     */
    private var checkModeDisposable: Disposable? = null
    /**
     * Resolved lazily and null when ServiceManagers has none. The menu callbacks then fall back to
     * a default User().
     */
    private val userManager: UserManager? by lazy { ServiceManagers.get(UserManager::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so every fragment of that activity shares it
        // and its adapter.
        viewModel = ViewModelProviders.of(activity!!).get(UserListViewModel::class.java)

        // The view model observes this fragment's lifecycle until onDestroy removes it.
        lifecycle.addObserver(viewModel)
        checkModeDisposable = viewModel.receiveUserListMultiCheckMode.subscribe {
            usersCheckMode = it
        }
        // Each change of current user rebuilds the options menu, because which menus are inflated
        // depends on that user's call flags.
        userManager?.currentUserObservable()
            ?.compose<User>(bindToLifecycle<User>())
            ?.subscribe({
                activity?.invalidateOptionsMenu()
            }, { CrashSilentHandler(it) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.user_list, container, false)?.apply {
            findViewById<RecyclerView>(R.id.rv_user_list)?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(context)
                // This is the same adapter instance that getUsersFilter and the call handlers
                // read.
                recyclerView.adapter = viewModel.userListAdapter
            }
        }

        val parentActivity = activity as AppCompatActivity

        // context action mode for the user list
        if (parentActivity is OnActionCallback) {

            // Host callbacks are forwarded to the activity. After an action, afterClickMenuItem is
            // raised so that the following close keeps the user selection.
            userContextActions = FeatureActionMode(
                parentActivity,
                object : OnActionCallback {
                    override fun onActionSelected(ia: IAction?) {
                        (parentActivity as OnActionCallback).onActionSelected(ia)
                        userContextActions?.invalidate()
                        afterClickMenuItem = true

                    }

                    override fun onTitleChange(title: NorvivexTitle?) {
                        (parentActivity as OnActionCallback).onTitleChange(title)
                    }

                    override fun setOnBackClickListener(onBackClickListener: OnBackClickListener?) {
                        // intentionally empty
                    }

                },
                object : FeatureActionMode.OnCloseListener {
                    // Leaving FDX_CALL or PTV_CALL resets the mode to NONE and clears the
                    // selection. Otherwise, with an item still selected: if no action preceded the
                    // close, SelectUser(null) is sent and the flag stays false; if an action did,
                    // nothing is sent and the flag resets to false.
                    override fun onClose() {
                        if(viewModel.multiCheckMode == UserListCheckMode.FDX_CALL
                            || viewModel.multiCheckMode == UserListCheckMode.PTV_CALL){
                            viewModel.sendUserListMultiCheckMode.onNext(UserListCheckMode.NONE)
                            userContextActions?.clearSelection()
                        }
                        //important this condition must stay as it is!
                        if(userContextActions?.isSelected == true) {
                            if (!afterClickMenuItem) {
                                Log.d("CHECKSELECT", "afterClickMenuItem " )
                                viewModel.sendUserSelection.onNext(SelectUser(null))
                            }
                            afterClickMenuItem = false
                        }
                    }
                }

            )
        } else {
            // Without the host's action callbacks the fragment cannot work, so a wrong host throws
            // at view creation.
            throw IllegalStateException("Parent activity does not implement 'OnActionCallback'")
        }

        // setup options menu
        setHasOptionsMenu(true)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Log.i(TAG, "onCreateOptionsMenu")

        // Menus are inflated in this order, so call items come before the user book items.
        val sysUser: User = userManager?.currentUser ?: User()
        if(sysUser.isBroadcastCall){
            inflater.inflate(R.menu.feature_fdx_group_call, menu)
        }
        if(sysUser.isPTVCall){
            inflater.inflate(R.menu.feature_ptv_multi, menu)
        }
        inflater.inflate(R.menu.feature_user_book, menu)
        menuInstance = menu
    }

    /**
     * Runs on each invalidateOptionsMenu. It reads the stored private mode and pushes it to the
     * view model, so the switcher can be redrawn from persisted state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val sysUser: User = userManager?.currentUser ?: User()
        Log.i(TAG, "onPrepareOptionsMenu broadCastCall=" + sysUser.isBroadcastCall)

        // Only this item's visibility is refreshed here. Whether feature_ptv_multi is present is
        // decided when the menu is inflated.
        menu.findItem(R.id.action_fdx_group_call)?.let { item ->
            item.isVisible = sysUser.isBroadcastCall
        }

        // set private mode for user book
        val isPrivateMode = context?.let { appContext ->
            PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("user_book_private_mode", false)
        } ?: false
        viewModel.sendUserBookPrivateMode.onNext(isPrivateMode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.i(TAG, "onOptionsItemSelected")

        when (item.itemId) {
            R.id.action_fdx_group_call -> {
                // Enters the multi-check mode, then opens the action mode with the fragment itself
                // as the item. onClose later resets the mode to NONE.
                viewModel.sendUserListMultiCheckMode.onNext(UserListCheckMode.FDX_CALL)
                userContextActions?.selectItem(this, "")
                return true
            }
            R.id.switcher_contacts -> {
                // The icon level holds the current state: level PRIVATE.ordinal (1) sends false,
                // and any other level, such as 0, sends true.
                viewModel.sendUserBookPrivateMode.onNext(!(item.icon.level == BookState.PRIVATE.ordinal))
                return true
            }
            R.id.switcher_ptv_multi -> {
                viewModel.sendUserListMultiCheckMode.onNext(UserListCheckMode.PTV_CALL)
                userContextActions?.selectItem(this, "")
                return true
            }
        }

        // Returning false leaves unlisted items to the activity or other fragments.
        return false
    }
    /**
     * Shared by the action callback and onClose. It is true only between an action and the next
     * close that finds an item selected.
     */
    var afterClickMenuItem = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        Log.i(TAG, "onViewCreated isHytera=${HyteraHardwareReceiver.osBuildСorresponds()} isKirisun=${KirisunHardwareReceiver.osBuildCorresponds()}")
        super.onViewCreated(view, savedInstanceState)

        // subscribe on user selection events
        disposables.setAdd(viewModel.receiveUserSelection
            .filter { it.user != null }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onUserSelection(it) }, { CrashSilentHandler(it) }))

        // subscribes on notification events
        disposables.setAdd(viewModel.receiveNotification
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showNotification(it) }, { CrashSilentHandler(it) }))

        // set filter by search query
        view.findViewById<SearchView>(R.id.sw_search_field)?.let { searchField ->
            disposables.setAdd(searchField.queryTextChanges()
                .debounce(400, TimeUnit.MILLISECONDS)
                .map { cs -> cs.toString() }
                .subscribe(viewModel.sendFilterQuery::onNext, { CrashSilentHandler(it) }))
        }

        // set private mode for user book
        disposables.setAdd(viewModel.receiveUserBookPrivateMode
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isVisible -> setUserBookMode(isVisible) })

        // Only one branch runs, and the HyteraHardwareReceiver check comes first. In the default
        // branch the search field starts collapsed and expands when clicked.
        when {
            HyteraHardwareReceiver.osBuildСorrespondsSearchField() -> customizeHyteraDevice()
            KirisunHardwareReceiver.osBuildCorresponds() -> customizeKirisunDevice()
            else -> view.findViewById<SearchView>(R.id.sw_search_field)?.apply {
                isFocusableInTouchMode = false
                isIconified = true
                setOnClickListener { isIconified = false }
            }
        }
    }

    /**
     * Evaluated on every resume, so a changed result of isUserDigKbEnabled takes effect.
     */
    private fun pickInputType(): Int = when {
        viewModel.isUserDigKbEnabled() -> InputType.TYPE_CLASS_NUMBER
        else -> InputType.TYPE_CLASS_TEXT
    }

    override fun onResume() {
        super.onResume()

        val searchField = view!!.findViewById<SearchView>(R.id.sw_search_field)
        searchField?.inputType = pickInputType()

        // Arguments are checked on every resume. onApiCall removes the key it handles, so a
        // selection request is acted on only once.
        arguments?.let { args -> onApiCall(args) }
    }

    /**
     * Outside multi-check mode, a selection reopens the action mode for that user.
     */
    private fun onUserSelection(selection: SelectUser) {
        if(viewModel.multiCheckMode == UserListCheckMode.NONE) { // We don't select an item here if we are in check mode
            if (selection.user != null)
                userContextActions?.selectItem(selection.user!!, "")
            else
                userContextActions?.clearSelection()
        }
    }

    /**
     * A missing id reads as -1, and the lookup result is sent even when it is null. The key is
     * then removed from the arguments so that later resumes skip it.
     */
    private fun onApiCall(bundle: Bundle) {
        if(bundle.containsKey("selectUserId")) {
            val um = ServiceManagers.get(UserManager::class.java)
            val user = um?.getUser(bundle.getInt("selectUserId", -1))
            Log.d("CHECKSELECT","onApiCall "+ (user?.name ?: "null"))

            viewModel.sendUserSelection.onNext(SelectUser(user))

            bundle.remove("selectUserId")
        }
    }

    /**
     * The ordinals double as icon levels for switcher_contacts: ALL is 0 and PRIVATE is 1.
     */
    enum class BookState {
        ALL,        // all contacts
        PRIVATE     // the top contact list
    }

    /**
     * Sets the icon level and title, then saves the mode. If the menu is not yet created, only the
     * save happens.
     */
    private fun setUserBookMode(isPrivateMode: Boolean) {
        menuInstance?.findItem(R.id.switcher_contacts)?.let { item ->
            item.icon?.level = when (isPrivateMode) {
                true -> BookState.PRIVATE.ordinal
                false -> BookState.ALL.ordinal
            }

            item.title = when (isPrivateMode) {
                true -> resources.getText(R.string.top_list)
                false -> resources.getText(R.string.all_contacts)
            }
        }

        saveUserBookMode(isPrivateMode)
    }

    /**
     * apply() writes asynchronously. onPrepareOptionsMenu reads the same key back.
     */
    private fun saveUserBookMode(isPrivateMode: Boolean) {
        context?.let { appContext ->
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().apply {
                putBoolean("user_book_private_mode", isPrivateMode)
                apply()
            }
        }
    }

    /**
     * Once the view is gone, notifications are dropped.
     */
    private fun showNotification(@StringRes messageRes: Int) {
        view?.let { view ->
            val length = BaseTransientBottomBar.LENGTH_SHORT
            Snackbar.make(view, messageRes, length).show()
        }
    }

    override fun onDestroyView() {
        deviceCustomizationTerm()

        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Releases what onCreate and onCreateView set up, which lasts across view recreation.
     */
    override fun onDestroy() {
        menuInstance = null
        userContextActions?.release()
        userContextActions = null
        lifecycle.removeObserver(viewModel)
        checkModeDisposable?.dispose()
        super.onDestroy()
    }

    // ----------- hytera specific -----------

    private var hyteraOnKeyListener: View.OnKeyListener? = null

    /**
     * Fetches the receiver, reshapes the inner search text view, opens the field after a delay,
     * and registers a key listener that places individual calls.
     */
    private fun customizeHyteraDevice() {
        hytera = HyteraHardwareReceiver.instance

        // modify search field
        (view?.findViewById<SearchView>(R.id.sw_search_field)?.findViewById<View>(R.id.search_src_text) as TextView).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            transformationMethod = null

            // A SOFT_LEFT key down becomes a synthetic DEL press and release, so it erases one
            // character. Other keys return false and pass on.
            setOnKeyListener { v, keyCode, event ->
                when {
                    keyCode == KeyEvent.KEYCODE_SOFT_LEFT && event.action == KeyEvent.ACTION_DOWN -> {
                        val del = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
                        v?.onKeyDown(KeyEvent.KEYCODE_DEL, del)
                        v?.onKeyUp(KeyEvent.KEYCODE_DEL, up)
                        true
                    }
                    else -> false
                }
            }
        }
        // After 500 ms the field is expanded, given a KEYCODE_D key down, cleared with an empty
        // submitted query, and focused. The view is looked up again at that point, so nothing
        // happens if it is gone.
        view?.findViewById<SearchView>(R.id.sw_search_field)?.postDelayed({
            view?.findViewById<SearchView>(R.id.sw_search_field)?.apply {
                isFocusableInTouchMode = true
                isIconified = false
                onKeyDown(KeyEvent.KEYCODE_D, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D))
                setQuery("", true)
                requestFocusFromTouch()
                setOnClickListener { isIconified = false }
            }
        }, 500)

        // On a key-down of 133, the target is the focused row's user, else the adapter's
        // selectedUser, else a default User(). Both the current user and the target must allow
        // individual calls. The listener returns false, so the key is still passed on.
        hyteraOnKeyListener = View.OnKeyListener { _, keyCode, event ->
            if (keyCode == 133 && event?.action == KeyEvent.ACTION_DOWN) {
                runOnMainThread {
                    val user = view?.findViewById<RecyclerView>(R.id.rv_user_list)?.layoutManager?.focusedChild?.let { focused ->
                        viewModel.userListAdapter.getUserByPosition(view?.findViewById<RecyclerView>(R.id.rv_user_list)?.getChildAdapterPosition(focused) ?: RecyclerView.NO_POSITION)
                    } ?: viewModel.userListAdapter.selectedUser ?: User()

                    val sysUser = ServiceManagers.get(UserManager::class.java)?.currentUser ?: User()

                    if(!sysUser.isAllowIndividualCall || !user.isAllowIndividualCall)
                        return@runOnMainThread

                    FeatureHelper(IndividualCallFeature::class.java).use { feature ->
                        feature.manager.sendCallRequest(user)
                    }
                }
            }

            false
        }

        // Kept in a field so that deviceCustomizationTerm can remove this same listener.
        hytera?.addOnKeyListener(hyteraOnKeyListener!!)
    }

    private fun deviceCustomizationTerm() {
        hytera?.removeOnKeyListener(hyteraOnKeyListener!!)
    }

    // ----------- kirisun specific -----------

    private fun customizeKirisunDevice() {
        Log.d(TAG, "customizeKirisunDevice")
        // Expanded but not focusable. The view model then ignores leading zeros in the filter and
        // preselects the first user.
        view?.findViewById<SearchView>(R.id.sw_search_field)?.apply {
            isFocusableInTouchMode = false
            isFocusable = false
            isIconified = false
            requestFocus()
        }
        viewModel.ignoreLeadingZeroAtFilter()
        viewModel.selectFirstUserByDefault()
    }

    /**
     * Only ACTION_UP events are handled; any other action returns false.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Log.d(TAG, "onKey keyCode=$keyCode event=$event")
        return when (event.action) {
            KeyEvent.ACTION_UP -> applyActionUpKirisunEvents(event)
            else -> false
        }
    }

    /**
     * Returns true when the key is consumed. Digits append, STAR deletes, POUND places a direct
     * call, and 261 or DPAD_CENTER places a normal call. A DPAD key with the wrong scan code falls
     * out of the when and returns false: DPAD_UP with scanCode 68 selects the previous user, and
     * with any other scan code it is ignored.
     */
    private fun applyActionUpKirisunEvents(event: KeyEvent): Boolean {
        when (event.keyCode) {
            261 -> { callToSelectedUser(); return true }
            KeyEvent.KEYCODE_0 -> { addCharToSearch('0'); return true }
            KeyEvent.KEYCODE_1 -> { addCharToSearch('1'); return true }
            KeyEvent.KEYCODE_2 -> { addCharToSearch('2'); return true }
            KeyEvent.KEYCODE_3 -> { addCharToSearch('3'); return true }
            KeyEvent.KEYCODE_4 -> { addCharToSearch('4'); return true }
            KeyEvent.KEYCODE_5 -> { addCharToSearch('5'); return true }
            KeyEvent.KEYCODE_6 -> { addCharToSearch('6'); return true }
            KeyEvent.KEYCODE_7 -> { addCharToSearch('7'); return true }
            KeyEvent.KEYCODE_8 -> { addCharToSearch('8'); return true }
            KeyEvent.KEYCODE_9 -> { addCharToSearch('9'); return true }
            KeyEvent.KEYCODE_STAR -> { removeCharFromSearch(); return true }
            KeyEvent.KEYCODE_POUND -> { callToSelectedUser(direct = true); return true }

            // navigation keys only count with the matching scan code
            KeyEvent.KEYCODE_DPAD_UP -> if (event.scanCode == 68) { selectPreviousUser(); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (event.scanCode == 67) { selectNextUser(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> if (event.scanCode == 103) { selectPreviousUser(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.scanCode == 108) { selectNextUser(); return true }

            KeyEvent.KEYCODE_DPAD_CENTER -> { callToSelectedUser(); return true }
        }

        return false
    }

    /**
     * Chooses the target by the same rule as the key 133 listener. direct picks
     * sendDirectCallRequest instead of sendCallRequest.
     */
    private fun callToSelectedUser(direct: Boolean = false) {
        Log.d(TAG, "callToSelectedUser direct=$direct")
        runOnMainThread {
            val user = view?.findViewById<RecyclerView>(R.id.rv_user_list)?.layoutManager?.focusedChild?.let { focused ->
                viewModel.userListAdapter.getUserByPosition(view?.findViewById<RecyclerView>(R.id.rv_user_list)?.getChildAdapterPosition(focused) ?: RecyclerView.NO_POSITION)
            } ?: viewModel.userListAdapter.selectedUser ?: User()

            val sysUser = ServiceManagers.get(UserManager::class.java)?.currentUser ?: User()

            if(!sysUser.isAllowIndividualCall || !user.isAllowIndividualCall)
                return@runOnMainThread

            // use closes the FeatureHelper after the request, even if the request throws.
            FeatureHelper(IndividualCallFeature::class.java).use { feature ->
                when (direct) {
                    true -> feature.manager.sendDirectCallRequest(user)
                    false -> feature.manager.sendCallRequest(user)
                }
            }
        }
    }

    /**
     * Digits entered by key, capped at four characters. The capacity of 4 is only a sizing hint.
     */
    private val searchFilter = StringBuffer(4)

    /**
     * With "12" typed, key 3 makes "123". After "1234", further digits are ignored. Each accepted
     * change resubmits the query and selects the first user.
     */
    private fun addCharToSearch(char: Char) {
        when {
            searchFilter.length == 4 -> { return }
        }

        searchFilter.append(char)
        applySearchFilter()
        viewModel.selectFirstUser()
    }

    /**
     * An empty filter is left alone. Otherwise the last digit is dropped, so "123" becomes "12".
     */
    private fun removeCharFromSearch() {
        when {
            searchFilter.isEmpty() -> { return }
        }

        searchFilter.deleteCharAt(searchFilter.length - 1)
        applySearchFilter()
        viewModel.selectFirstUser()
    }

    private fun applySearchFilter() {
        view?.findViewById<SearchView>(R.id.sw_search_field)?.apply {
            // Setting the query also fires queryTextChanges, so the filter reaches the view model
            // through the debounced stream.
            setQuery(searchFilter.toString(), true)
        }
    }

    /**
     * The list takes focus, then the view model moves the selection. selectedUserPosition is read
     * after the move, so the scroll follows the new selection.
     */
    private fun selectPreviousUser() {
        Log.d(TAG, "selectPreviousUser")
        view?.findViewById<RecyclerView>(R.id.rv_user_list)?.requestFocus()
        viewModel.selectPreviousUser()
        view?.findViewById<RecyclerView>(R.id.rv_user_list)?.scrollToPosition(viewModel.userListAdapter.selectedUserPosition)
    }

    /**
     * Same steps as selectPreviousUser, moving the other way.
     */
    private fun selectNextUser() {
        Log.d(TAG, "selectNextUser")
        view?.findViewById<RecyclerView>(R.id.rv_user_list)?.requestFocus()
        viewModel.selectNextUser()
        view?.findViewById<RecyclerView>(R.id.rv_user_list)?.scrollToPosition(viewModel.userListAdapter.selectedUserPosition)
    }

}
