package com.norvivex.flex.app.main.view

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.legacy.app.ActionBarDrawerToggle
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.app.main.presenters.NavigationDrawerAdapter
import com.norvivex.flex.app.main.presenters.NavigationDrawerPresenter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.RxTracer
import com.norvivex.flex.utils.Utils

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
class NavigationDrawerFragment: BaseFragment(), INavigationDrawer {
    private val TAG = NavigationDrawerFragment::class.java.simpleName
    val viewModel: NavigationDrawerPresenter by lazy { ViewModelProviders.of(this).get(NavigationDrawerPresenter::class.java) }
    lateinit var mMenu: RecyclerView
    /**
     * Header showing the current channel and user name.
     */
    private var mHeader: TextView? = null

    private var mFeatureManager: FeatureManager? = null

    /**
     * Whether the user has already opened the drawer manually.
     */
    private var mUserLearnedDrawer: Boolean = false

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    private var mDrawerLayout: DrawerLayout? = null
    private var mFragmentContainerView: View? = null

    private val mUserObserver = UserObserver()

    /**
     * Reports closed until setUp has supplied the drawer layout.
     */
    val isDrawerOpen: Boolean
        get() = mDrawerLayout != null && mDrawerLayout!!.isDrawerOpen(mFragmentContainerView!!)

    private val actionBar: ActionBar?
        get() = (activity as? AppCompatActivity)?.supportActionBar

    /**
     * Does nothing until onCreateView has found the header view. With no channel the no-channel
     * text is shown instead, giving for example "<no channel text> : Name".
     */
    private fun updateHeader() {
        if (mHeader != null) {
            val currentUser = ServiceManagers[UserManager::class.java]?.currentUser
            val channel = currentUser?.channel?.name
                    ?: resources.getString(R.string.no_channel_available)

            mHeader?.text = "$channel : ${currentUser?.name}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFeatureManager = ServiceManagers[FeatureManager::class.java]
        // Read once here; after that, onDrawerOpened keeps this field and the stored preference in
        // step.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREF_USER_LEARNED_DRAWER, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // Use a larger default font size on very small screens.
        val defaultFontSize = getString(R.string.font_size_normal_value)
        val largeFontSize = getString(R.string.font_size_large_value)
        val extraLargeFontSize = getString(R.string.font_size_extra_large_value)
        val largestFontSize = getString(R.string.font_size_largest_value)
        // Very small screens default to extra-large, but a stored "font_size" preference still
        // wins.
        val fontSize = if (Utils.isVerySmallScreen(activity!!.applicationContext)) {
            extraLargeFontSize
        } else {
            defaultFontSize
        }

        val setFontSize = sharedPref.getString("font_size", fontSize) ?: fontSize
        mHeader = view.findViewById<View>(R.id.tv_header) as TextView
        // The normal size, or any value not matched below, keeps the layout's own text size.
        if (setFontSize == largeFontSize) {
            mHeader?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        } else if (setFontSize == extraLargeFontSize) {
            mHeader?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        } else if (setFontSize == largestFontSize) {
            mHeader?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        }
        mMenu = view.findViewById<View>(com.norvivex.flex.airsys.R.id.lv_drawer_list) as RecyclerView

        val customization = "brandone".toLowerCase()
        if (customization.startsWith("brandtwo")) {
            val ivLogo = view.findViewById<View>(R.id.im_top_logo) as ImageView
            ivLogo.setImageResource(R.drawable.company_logo_aina_white)
        }
        return view
    }

    /**
     * The list is looked up from the root view, so this must only run while the view exists, as it
     * does from onResume.
     */
    override fun setAdapter(adapter: NavigationDrawerAdapter) {
        val context = context

        view!!.findViewById<RecyclerView>(R.id.lv_drawer_list).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.lv_drawer_list).adapter = adapter
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.

     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * *
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout) {
        // If no view with this id is found, setOpenDrawer does nothing.
        mFragmentContainerView = activity?.findViewById<View>(fragmentId)
        mDrawerLayout = drawerLayout

        mDrawerLayout!!.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)

        // Add custom logo/icon to the drawer menu button.
        val actionBar = actionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.menu)
        }

        // ActionBarDrawerToggle ties together the proper interactions between the navigation
        // drawer and the action bar app icon.
        mDrawerToggle = object: ActionBarDrawerToggle(
                activity, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                R.drawable.menu, /* custom nav drawer image */
                R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                // Ignores callbacks that arrive after the fragment has been detached.
                if (!isAdded) {
                    return
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                // Saving the flag needs the activity, so this stops once the fragment is detached.
                if (!isAdded) {
                    return
                }

                // Only the first manual open writes the preference; later opens skip the write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    mUserLearnedDrawer = true
                    val sp = PreferenceManager.getDefaultSharedPreferences(activity)
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply()
                }
            }
        }

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post { mDrawerToggle!!.syncState() }

        // The toggle is registered only after it is fully built, so it sees every drawer event
        // from then on.
        mDrawerLayout!!.setDrawerListener(mDrawerToggle)
    }

    /**
     * Both branches do nothing until setUp has found the container view.
     */
    override fun setOpenDrawer(open: Boolean) {
        if (open) {
            if (mFragmentContainerView != null) mDrawerLayout?.openDrawer(mFragmentContainerView!!)
        } else {
            if (mFragmentContainerView != null) mDrawerLayout?.closeDrawer(mFragmentContainerView!!)
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered here and removed in onPause, so header updates only arrive while the fragment
        // is resumed.
        ServiceManagers.registerObserver(mUserObserver)

        setAdapter(viewModel.navigationDrawerAdapter)

        // The drawer follows the view model's open state, bound again on every resume.
        bindTo(viewModel.isDrawerOpen) {
            setOpenDrawer(it)
        }

        // Drawer actions are handed to the host activity's view model and marked as coming from
        // the drawer. The host must be a MainDrawerActivity, or the cast throws.
        bindTo(viewModel.action.compose(RxTracer.log(TAG, "onResume"))) {
            (activity as MainDrawerActivity).viewModel.handleAction(it, clearBackstack = true)
        }

        // Refreshes the header here because current-user changes made while paused were not
        // observed.
        updateHeader()
    }

    override fun onPause() {
        // Unregisters before super so that no header update runs during the pause.
        ServiceManagers.unregisterObserver(mUserObserver)

        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle gets first claim on the home button; any other item falls through to the
        // default handling.
        return if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun showGlobalContextActionBar() {
        val actionBar = actionBar
        actionBar!!.setDisplayShowTitleEnabled(true)
        actionBar.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
    }

    /**
     * Only current-user changes matter here, and each one refreshes the header.
     */
    inner class UserObserver : IUserObserver {

        override fun onUserAdd(user: User) {
            // NOP
        }

        override fun onUserRemove(user: User) {
            // NOP
        }

        override fun onUserUpdate(user: User) {
            // NOP
        }

        override fun onCurrentUserUpdate() {
            updateHeader()
        }

        override fun onListUpdated() {
            // NOP
        }

    }

    companion object {

        private const val LOG_TAG = "vendor.DrawerFragment"
        /**
         * Remember the position of the selected item.
         */
        private const val STATE_SELECTED_POSITION = "selected_navigation_drawer_position"
        /**
         * Shared preference key tracking whether the user has opened the drawer manually.
         */
        private var PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned"

    }

}
