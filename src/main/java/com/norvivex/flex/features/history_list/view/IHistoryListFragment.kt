/*
 * Contract the history presenter drives, covering messages, progress, scrolling, the adapter and
 * the undo snackbar, whose textRes defaults to 0.
 */
package com.norvivex.flex.features.history_list.view

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.norvivex.flex.features.history_list.view.adapter.HistoryListAdapter

interface IHistoryListFragment {

    fun notifyUser(@StringRes textRes: Int)

    fun showProgress(on: Boolean)

    fun scrollToTop()

    var adapter: HistoryListAdapter?
    val appCompActivity: AppCompatActivity?

    fun showDeleteSnackbar(@StringRes textRes: Int = 0)

}
