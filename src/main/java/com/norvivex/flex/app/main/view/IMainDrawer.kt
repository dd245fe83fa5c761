/*
 * View contract through which a presenter drives the main drawer's state, actions, back stack and
 * splitter mode.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.app.main.presenters.MainDrawerState
import com.norvivex.flex.features.IAction

interface IMainDrawer {
    
    fun setState(state: MainDrawerState)
    fun clearBackStack() : Boolean
    fun handleAction(action: IAction)
    
    fun finish()
    
    var splitter: Boolean
}
