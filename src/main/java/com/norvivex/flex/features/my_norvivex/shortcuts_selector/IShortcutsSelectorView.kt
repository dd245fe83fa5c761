/*
 * Declares the view contract that receives the shortcut selector's list adapter.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_selector

import androidx.recyclerview.widget.RecyclerView

interface IShortcutsSelectorView {
    fun initView(adapter: RecyclerView.Adapter<*>)
}
