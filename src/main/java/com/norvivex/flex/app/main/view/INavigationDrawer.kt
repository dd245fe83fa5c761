/*
 * View contract for a navigation drawer that takes its adapter and opens or closes.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.app.main.presenters.NavigationDrawerAdapter

interface INavigationDrawer {
    
    fun setAdapter(adapter: NavigationDrawerAdapter)
    
    fun setOpenDrawer(open: Boolean)
    
}
