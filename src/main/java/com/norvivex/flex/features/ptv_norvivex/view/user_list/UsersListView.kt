package com.norvivex.flex.features.ptv_norvivex.view.user_list

import android.annotation.SuppressLint
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager

import com.norvivex.flex.R
import com.norvivex.flex.service.model.User

/**
 * Holds a popup window with the user list; after destroy() every call on it does nothing, because
 * each member is reached through a null-safe call.
 */
class UsersListView(private var mContext: Context?) {

    private var mPopupWindow: PopupWindow? = null
    private var mRecyclerView: UsersRecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mUserInListAdapter: UserInListAdapter? = null

    var isDialogOpened: Boolean = false

    init
    {
        inflatePopupListView()
    }

    @SuppressLint("InflateParams")
    private fun inflatePopupListView()
    {
        val popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_view_ptv_userlist, null)

        initUserListRecyclerView(popupView)

        // create the popup window
        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        mPopupWindow = PopupWindow(popupView, width, height)
    }

    /** Create user list recycler view  */
    private fun initUserListRecyclerView(view: View)
    {
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mUserInListAdapter = UserInListAdapter()
        mRecyclerView?.adapter = mUserInListAdapter

        mLayoutManager = LinearLayoutManager(mContext)
        mRecyclerView?.layoutManager = mLayoutManager
    }

    /**
     * Offsets are raw pixels, not dp. With x = width + 20 the popup starts 20 px right of the
     * anchor. With y = -height + 30 its top sits 30 px below the anchor's top edge instead of
     * under its bottom.
     */
    fun showPopupWindowOver(view: View): PopupWindow? {
        // show the popup window
        mPopupWindow?.showAsDropDown(view, view.width+20, -view.height+30)
        isDialogOpened = true

        return mPopupWindow
    }

    fun closePopupWindow() : PopupWindow?{

        // close the popup window
        mPopupWindow?.dismiss()

        isDialogOpened = false
        return mPopupWindow
    }

    fun updateUserList(userList: List<User>) {

        // updates layouts
        setRecyclerWidth()

        // update adapter
        mUserInListAdapter?.updateValues(userList)

    }


    /* Calculate and set width for users recycler view */
    private fun setRecyclerWidth()
    {


        mContext?.let {

            // get recycler layout params
            val layoutParams = mRecyclerView?.layoutParams

            // Width is fixed at 130 dp on every update, not measured from the content; at 480 dpi
            // this is 390 px.
            layoutParams?.width = dpToPixel(130f, mContext!!).toInt()

            mRecyclerView?.layoutParams = layoutParams

        }

    }


    /**
     * The adapter is destroyed and the popup dismissed before their references are dropped; the
     * other references are only cleared.
     */
    fun destroy() {
        mContext = null

        mRecyclerView = null

        mLayoutManager = null

        mPopupWindow?.dismiss()
        mPopupWindow = null

        mUserInListAdapter?.destroy()
        mUserInListAdapter = null
    }



    companion object {
        fun dpToPixel(dp: Float, context: Context): Float
        {
            // densityDpi / 160 gives the scale, so 130 dp at 320 dpi is 260 px. pixelToDp divides
            // by the same ratio.
            return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        fun pixelToDp(px: Float, context: Context): Float
        {
            return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }
    }
}
