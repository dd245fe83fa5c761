/*
 * Manages a popup window holding the participant list. Construction inflates the popup layout,
 * wires its UsersRecyclerView to a new adapter and a vertical linear layout manager, and wraps the
 * view in a wrap-content PopupWindow. Callers show or close it against an anchor view, which also
 * updates isDialogOpened, and push data through setUserList for full replacement or updateUserList
 * for talking-state changes. destroy drops all references and empties the adapter, after which the
 * null-safe calls skip their work.
 */
package com.norvivex.flex.features.fdx_call.presentation.user_list

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvivex.flex.R
import com.norvivex.flex.features.fdx_call.presentation.model.CallUserModel

class UsersListView(context: Context?) {

    private var mContext: Context? = context
    private var mRecyclerView: UsersRecyclerView? = null
    private var mUserInListAdapter: UserInListAdapter? = null
    private var mPopupWindow: PopupWindow? = null
    private var mLayoutManager: LinearLayoutManager? = null

    var isDialogOpened = false

    init { inflatePopupListView() }

    @SuppressLint("InflateParams")
    private fun inflatePopupListView() {
        val popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_view_fdx_userlist, null)
        initUserListRecyclerView(popupView)
        mPopupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun initUserListRecyclerView(popupView: View) {
        mRecyclerView = popupView.findViewById(R.id.recycler_view) as UsersRecyclerView?
        mUserInListAdapter = UserInListAdapter()
        mRecyclerView?.adapter = mUserInListAdapter
        mLayoutManager = LinearLayoutManager(mContext)
        mRecyclerView?.layoutManager = mLayoutManager
    }

    fun showPopupWindowOver(view: View): PopupWindow? {
        // Anchors the popup below and to the right of the view: x is shifted by the view width
        // plus 20 px, y is raised by the view height minus 30, so a 100 by 60 anchor gives offsets
        // 120 and -30.
        mPopupWindow?.showAsDropDown(view, view.width + 20, -view.height + 30)
        isDialogOpened = true
        return mPopupWindow
    }

    fun closePopupWindow(): PopupWindow? {
        mPopupWindow?.dismiss()
        isDialogOpened = false
        return mPopupWindow
    }

    fun setUserList(userList: MutableList<CallUserModel>) {
        // Fixes the list width to 130 dp before loading items.
        setRecyclerWidth()
        mUserInListAdapter?.setValues(userList)
    }

    fun updateUserList(userList: MutableList<CallUserModel>) {
        mUserInListAdapter?.updateValues(userList)
    }

    private fun setRecyclerWidth() {
        // Without a context the density is unknown, so the width is left unchanged.
        if (mContext == null) return

        var layoutParams = mRecyclerView?.layoutParams
        if (layoutParams != null) {
            layoutParams.width = dpToPixel(130f, mContext!!).toInt()
        }

        mRecyclerView?.layoutParams = layoutParams
    }

    fun destroy() {
        mContext = null
        mRecyclerView = null
        mLayoutManager = null
        mPopupWindow = null
        mUserInListAdapter?.destroy()
        mUserInListAdapter = null
    }

    companion object {
        fun dpToPixel(dp: Float, context: Context): Float {
            // densityDpi over 160 is the scale factor; 130 dp at 480 dpi gives 130 * 3 = 390 px.
            return dp * (context.resources.displayMetrics.densityDpi / 160f)
        }

        fun pixelToDp(pixels: Float, context: Context): Float {
            return pixels / (context.resources.displayMetrics.densityDpi / 160f)
        }
    }
}
